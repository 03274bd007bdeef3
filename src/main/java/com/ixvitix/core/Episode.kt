package com.ixvitix.core

/** One episode of a series; [id] is the stream id of its file on the server. */
data class Episode(val id: Int, val season: Int, val num: Int, val title: String, val ext: String)
