package com.ixvitix.tv

import androidx.room.Entity
import androidx.room.PrimaryKey

// Local DVR recording.
@Entity(tableName = "recordings")
data class Recording(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val channelName: String,
    val title: String,
    val streamId: Int,
    val path: String,
    val startAt: Long,
    val durationMin: Int,
    val status: String,
    val bytes: Long = 0
)
