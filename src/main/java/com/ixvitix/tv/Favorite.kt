package com.ixvitix.tv

/**
 * Equality covers addedAt, so identical items saved at different times differ.
 */
data class Favorite(
    val type: String,
    val itemId: String,
    val name: String,
    val icon: String?,
    val ext: String = "ts",
    val addedAt: Long = System.currentTimeMillis()
)
