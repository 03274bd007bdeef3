/*
 * Immutable listing entry; icon, categoryId and rating may be null.
 */
package com.ixvitix.core

data class VodStream(
    val id: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?,
    val rating: String?,
    val ext: String,
)
