/*
 * Keeps a server status banner in a shared state flow, filled first from a preferences cache and
 * then from a network fetch that rewrites that cache. Dismissed banner ids live in a separate
 * preference set.
 */
package com.ixvitix.tv

import android.content.Context
import com.ixvitix.core.ServerStatus
import com.ixvitix.core.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Read-only consumer of the status banner feed; the last response is cached
 * in preferences.
 */
object StatusFeed {
    val current = MutableStateFlow<ServerStatus?>(null)

    /**
     * Uses the shared client with short timeouts, so a slow feed gives up within six seconds in
     * total.
     */
    private val http: OkHttpClient by lazy {
        XtreamClient.defaultHttp.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS).build()
    }

    private val prefs get() = App.inst.getSharedPreferences("mrtv", Context.MODE_PRIVATE)

    /** Cold-start: paint the last-known banner before the network answers. */
    fun loadCache() {
        // Fills only when empty, so an older cached value never overwrites one that refresh has
        // already set.
        if (current.value == null)
            current.value = ServerStatus.parse(prefs.getString("statusCache", null))
    }

    /** Fetches the feed; failures are returned as a failed Result, never thrown. */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder().url(XtreamClient.at("https://feed.example/status.json"))
                .header("Cache-Control", "no-cache").build()
            // A non-success response leaves both the cache and the flow unchanged.
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    // The body is capped at 16,000 characters, and a null body is cached and
                    // parsed as an empty string.
                    val body = resp.body?.string()?.take(16_000) ?: ""
                    prefs.edit().putString("statusCache", body).apply()
                    current.value = ServerStatus.parse(body)
                }
            }
        }
    }

    fun dismissed(): Set<String> = prefs.getStringSet("statusDismissed", emptySet())!!
    fun dismiss(id: String) {
        // Keeps at most 50 ids, taken from the end of the set's iteration order.
        prefs.edit().putStringSet("statusDismissed",
            (dismissed() + id).toList().takeLast(50).toSet()).apply()
    }
}
