package com.ixvitix.core

/** The channel list orders that the Sort buttons cycle through (0..2). */
object ChannelSort {
    val labels = listOf("Number", "Name", "Recent")

    /** 0: by channel number (unnumbered last); 1: by name; 2: recently watched first. Ties keep the list order. */
    fun sort(list: List<LiveStream>, mode: Int, recent: List<Int>): List<LiveStream> = when (mode) {
        1 -> list.sortedBy { it.name.trim().lowercase() }
        2 -> list.sortedBy { recent.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        else -> list.sortedBy { if (it.num > 0) it.num else Int.MAX_VALUE }
    }
}
