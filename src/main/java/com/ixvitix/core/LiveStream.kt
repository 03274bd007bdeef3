package com.ixvitix.core

/**
 * One live channel entry; archiveDays defaults to 0 when not supplied.
 */
data class LiveStream(
    val id: Int,
    val name: String,
    val icon: String?,
    val categoryId: String?,
    val epgChannelId: String?,
    val num: Int,
    val tvArchive: Boolean,    // true → timeshift/catch-up available
    val archiveDays: Int = 0   // days of catch-up, 0 when unknown
)
