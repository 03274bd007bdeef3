package com.ixvitix.tv

import android.content.Context
import org.json.JSONObject

/** Playback positions of movies and episodes, by stream URL, kept as strings in the "resume" preferences. */
object Resume {
    data class Entry(val url: String, val title: String, val icon: String?, val posMs: Long, val durMs: Long, val at: Long)

    private val prefs get() = App.inst.getSharedPreferences("resume", Context.MODE_PRIVATE)

    /** Newest first. */
    fun all(): List<Entry> = prefs.all.keys.mapNotNull { get(it) }.sortedByDescending { it.at }

    fun get(url: String): Entry? = runCatching {
        val o = JSONObject(prefs.getString(url, null)!!)
        Entry(url, o.getString("title"), o.optString("icon").ifEmpty { null }, o.getLong("pos"), o.getLong("dur"), o.getLong("at"))
    }.getOrNull()

    fun save(item: PlayQueue.Item, posMs: Long, durMs: Long) {
        val o = JSONObject().put("title", item.title).put("icon", item.icon ?: "").put("pos", posMs).put("dur", durMs)
            .put("at", System.currentTimeMillis())
        prefs.edit().putString(item.url, o.toString()).apply()
    }

    fun remove(url: String) = prefs.edit().remove(url).apply()
}
