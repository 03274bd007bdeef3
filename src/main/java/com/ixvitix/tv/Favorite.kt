package com.ixvitix.tv

import androidx.room.Entity

/**
 * Equality covers addedAt, so identical items saved at different times differ.
 */
// Keyed by type and item, so adding a favourite twice keeps the first row.
@Entity(tableName = "favorites", primaryKeys = ["type", "itemId"])
data class Favorite(
    val type: String,
    val itemId: String,
    val name: String,
    val icon: String?,
    val ext: String = "ts",
    val addedAt: Long = System.currentTimeMillis()
)
