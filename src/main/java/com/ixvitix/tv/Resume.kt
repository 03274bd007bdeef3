/*
 * Saves, reads and lists playback positions as small JSON objects in shared preferences, one per
 * title. save and get both turn a stream URL into the key with key, so they agree on it. all goes
 * the other way: it rebuilds a playable URL from each stored key, then reads that URL back through
 * get. Results are sorted by save time.
 */
package com.ixvitix.tv

import android.content.Context
import org.json.JSONObject

/**
 * Playback positions of movies and episodes, kept as strings in the "resume" preferences under the stream URL
 * without its "/<user>/<password>", so that the store (and a backup of it) holds no login.
 */
object Resume {
    data class Entry(val url: String, val title: String, val icon: String?, val posMs: Long, val durMs: Long, val at: Long)

    private val prefs get() = App.inst.getSharedPreferences("resume", Context.MODE_PRIVATE)
    /**
     * Matches a URL ending in kind, two path segments and the file name, so
     * ".../movie/u/p/5002.mkv" becomes ".../movie/5002.mkv".
     */
    private val login = Regex("/(movie|series)/[^/]+/[^/]+/([^/]+)$")
    /**
     * A key whose id has non-digits does not match, and url then returns the key unchanged. The
     * same happens when there is no client.
     */
    private val stored = Regex("/(movie|series)/(\\d+)\\.(\\w+)$")

    private fun key(url: String) = url.replace(login, "/$1/$2")

    /** The URL that plays a stored [key], with the signed-in client's login. */
    private fun url(key: String): String = stored.find(key)?.destructured?.let { (kind, id, ext) ->
        App.inst.client?.let { if (kind == "movie") it.movieUrl(id.toInt(), ext) else it.episodeUrl(id.toInt(), ext) }
    } ?: key

    /** Newest first. */
    fun all(): List<Entry> = prefs.all.keys.mapNotNull { get(url(it)) }.sortedByDescending { it.at }

    /**
     * A missing key fails the !! and bad JSON throws, so in both cases runCatching makes the
     * result null.
     */
    fun get(url: String): Entry? = runCatching {
        val o = JSONObject(prefs.getString(key(url), null)!!)
        // save stores a null icon as "", and this turns "" back into null.
        Entry(url, o.getString("title"), o.optString("icon").ifEmpty { null }, o.getLong("pos"), o.getLong("dur"), o.getLong("at"))
    }.getOrNull()

    fun save(item: PlayQueue.Item, posMs: Long, durMs: Long) {
        val o = JSONObject().put("title", item.title).put("icon", item.icon ?: "").put("pos", posMs).put("dur", durMs)
            .put("at", System.currentTimeMillis())
        prefs.edit().putString(key(item.url), o.toString()).apply()
    }

    fun remove(url: String) = prefs.edit().remove(key(url)).apply()
}
