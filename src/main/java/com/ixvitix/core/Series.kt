/*
 * Holds one series listing, with a numeric id, a name, and nullable cover, category, plot and
 * rating.
 */
package com.ixvitix.core

data class Series(
    val id: Int,
    val name: String,
    val cover: String?,
    val categoryId: String?,
    val plot: String?,
    val rating: String?
)
