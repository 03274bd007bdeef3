/*
 * Immutable record of one item; id, name and ext are never null, the other fields may be.
 */
package com.ixvitix.core

data class VodInfo(
    val id: Int,
    val name: String,
    val plot: String?,
    val cover: String?,
    val genre: String?,
    val releaseDate: String?,
    val duration: String?,
    val ext: String,
)
