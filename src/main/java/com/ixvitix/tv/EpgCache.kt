package com.ixvitix.tv

import com.ixvitix.core.EpgEntry
import com.ixvitix.core.XmltvParser
import com.ixvitix.core.XtreamClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import okhttp3.Request

/**
 * EPG:
 *  1. Full XMLTV downloaded when stale, parsed into memory, shifted by prefs.epgOffsetH.
 *  2. Fallback: per-channel short EPG (cached for the same TTL) if the XMLTV has no entry.
 */
object EpgCache {

    // epgId -> entries
    @Volatile private var full: Map<String, List<EpgEntry>> = emptyMap()
    @Volatile private var loadedAt: Long = 0L
    private val shortEpgCache = ConcurrentHashMap<Int, Pair<Long, List<EpgEntry>>>()
    private val fetchSem = Semaphore(4)
    private val mutex = Mutex()
    /** Bumped whenever the cache contents change so observers (Compose) can invalidate state. */
    val version = MutableStateFlow(0)

    /** Refresh TTL in ms — read from App.prefs.epgRefreshMin every time (never cached). */
    private fun ttl() = App.inst.prefs.epgRefreshMin * 60_000L
    /** EPG offset in seconds read from prefs. */
    private fun off() = App.inst.prefs.epgOffsetH * 3600L
    private fun file(): File = File(App.inst.cacheDir, "xmltv.xml")

    /** Downloads XMLTV (if stale) and parses it into memory. One wide window = ~6h past + 24h future. */
    suspend fun ensureFull() = withContext(Dispatchers.IO) {
        mutex.withLockCompat {
            val client = App.inst.client ?: return@withContext
            val f = file()
            // Skips work only when both the file and the parsed map are within the TTL. A fresh
            // file with a stale map is re-parsed without downloading. With epgRefreshMin = 30 the
            // TTL is 1,800,000 ms.
            val fileFresh  = f.exists() && System.currentTimeMillis() - f.lastModified() < ttl()
            val memFresh   = full.isNotEmpty() && System.currentTimeMillis() - loadedAt < ttl()
            if (memFresh && fileFresh) return@withContext   // already parsed and fresh — nothing to do

            if (!fileFresh) {
                // File missing or stale — safe to download-and-replace
                runCatching {
                    XtreamClient.defaultHttp.newCall(
                        Request.Builder().url(client.xmltvUrl).header("User-Agent", "MRTV/1.0").build()
                    ).execute().use { resp ->
                        if (resp.isSuccessful) {
                            // The body is written to a side file and then renamed, so a failed or
                            // partial download leaves the previous XMLTV in place.
                            val tmp = File(f.path + ".tmp")
                            resp.body!!.byteStream().use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
                            tmp.renameTo(f)
                        }
                    }
                }
                // Download failures are ignored; whatever file is on disk is parsed below
            }

            // With no file on disk, the previously parsed map is kept.
            if (!f.exists()) return@withContext

            // Parse from FILE STREAM — avoids loading the whole XMLTV as a String
            runCatching {
                val nowEpoch = System.currentTimeMillis() / 1000
                // For nowEpoch = 100000 the window is 78400 to 186400 seconds.
                val windowFrom = nowEpoch - 6 * 3600
                val windowTo = nowEpoch + 24 * 3600
                // The map is replaced whole, so readers see either the old map or the new one,
                // never a mix.
                full = f.inputStream().buffered(8192).use { stream ->
                    XmltvParser.parse(stream, android.util.Xml.newPullParser(), windowFrom, windowTo)
                }
                loadedAt = System.currentTimeMillis()
                // Bumped only after the map and loadedAt are set, so observers reading on the
                // change see the new data.
                version.value++
                App.inst.prefs.epgStatus = "Updated " +
                    java.text.DateFormat.getDateTimeInstance(
                        java.text.DateFormat.SHORT, java.text.DateFormat.SHORT
                    ).format(java.util.Date(f.lastModified())) +
                    " • ${full.size} channels"
            }
        }
    }

    /** Run the block while holding a semaphore permit / the mutex lock, releasing it afterwards. */
    private suspend inline fun <T> Semaphore.withPermitCompat(block: () -> T): T {
        acquire(); try { return block() } finally { release() }
    }
    private suspend inline fun Mutex.withLockCompat(block: () -> Unit) {
        // Because this is inline, the block's return@withContext exits still pass through finally
        // and unlock.
        lock(); try { block() } finally { unlock() }
    }

    fun fromFull(epgId: String?): List<EpgEntry>? {
        if (epgId == null) return null
        val key = epgId.lowercase()
        val list = full[key] ?: return null
        // The offset is applied on every read, so an epgOffsetH change takes effect without
        // re-parsing. For example, 2 h is 7200 s.
        val o = off()
        return list.map { it.shift(o) }
    }

    suspend fun get(id: Int, epgId: String?, limit: Int = 12): List<EpgEntry> {
        fromFull(epgId)?.let { return it }
        val now = System.currentTimeMillis()
        val c = shortEpgCache[id]
        if (c != null && now - c.first < ttl()) return c.second.map { it.shift(off()) }
        // At most four short-EPG requests run at once.
        val live = fetchSem.withPermitCompat {
            runCatching { App.inst.client!!.shortEpg(id, limit) }
                .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
        }
        // Failures are cached as an empty list, so that channel is not retried until the TTL
        // passes; a cancelled load caches nothing.
        shortEpgCache[id] = System.currentTimeMillis() to live
        return live.map { it.shift(off()) }
    }

    /**
     * Only short EPG is dropped. The parsed XMLTV is kept.
     */
    fun clear() { shortEpgCache.clear(); version.value++ }

    /** Full wipe: delete XMLTV file from disk, drop all in-memory caches. Next ensureFull() re-downloads. */
    fun clearAll() {
        file().delete()
        full = emptyMap()
        shortEpgCache.clear()
        loadedAt = 0L
        version.value++
        App.inst.prefs.epgStatus = "Cleared"
    }

    /** Full EPG for a single stream, fetched from the server and shifted by the offset. */
    suspend fun full(id: Int): List<EpgEntry> {
        val live = runCatching { App.inst.client!!.fullEpg(id) }.getOrDefault(emptyList())
        return live.map { it.shift(off()) }
    }
}
