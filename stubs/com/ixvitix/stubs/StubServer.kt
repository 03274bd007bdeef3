/*
 * Stand-in for the servers MR TV talks to, for the tests and the start command: a small working
 * Xtream-Codes-style IPTV panel (player_api.php with the actions XtreamClient sends, xmltv.php, and
 * the /live /movie /series /timeshift stream paths answering bytes, a live `.m3u8` an HLS playlist of such
 * segments) plus the ad feed (/ads.json) and the status feed (/status.json). Every answer is computed from
 * one data file, stubs/panel.json: credentials are checked, lists filter by category_id, and the guide is
 * built around the current time. start() points the app at it through the `mrtv.server` setting (see XtreamClient.at).
 */
package com.ixvitix.stubs

import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer(data: File = File("stubs/panel.json")) : Dispatcher() {
    private val d = Json.parseToJsonElement(data.readText()).jsonObject
    private val account = d.obj("account")
    val user: String = account.str("username")
    val pass: String = account.str("password")
    private val server = MockWebServer()
    /** Paths of the stream requests (/live, /movie, /series, /timeshift) in the order they came. */
    val streams = CopyOnWriteArrayList<String>()
    /** The body of /status.json; null answers 404. */
    @Volatile var status: String? = d["status"]?.toString()
    /** Days until the account expires, as user_info's exp_date tells. */
    var expiresInDays = account.int("expires_in_days")
    /** Bytes in each stream answer, sent at [streamBytesPerSecond]. */
    var streamBytes = 256 * 1024
    var streamBytesPerSecond = 512 * 1024L

    lateinit var url: String
        private set

    /** Starts on a free port of this machine and points the app's servers at it. */
    fun start(): StubServer {
        server.dispatcher = this
        server.start()
        url = server.url("/").toString().trimEnd('/')
        System.setProperty("mrtv.server", url)
        return this
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val u = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = u.encodedPath
        return when {
            path == "/player_api.php" -> api(u.queryParameter("username"), u.queryParameter("password"), u.queryParameter("action")) { u.queryParameter(it) }
            path == "/xmltv.php" -> if (ok(u.queryParameter("username"), u.queryParameter("password"))) MockResponse().setBody(xmltv()) else denied()
            path == "/ads.json" -> json(adsWithBase())
            path == "/status.json" -> status?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            STREAM.matches(path) -> stream(path)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun ok(u: String?, p: String?) = u == user && p == pass
    private fun denied() = MockResponse().setResponseCode(403)
    private fun json(e: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(e.toString())

    private fun api(u: String?, p: String?, action: String?, q: (String) -> String?): MockResponse {
        if (!ok(u, p)) return json(buildJsonObject {
            put("user_info", buildJsonObject { put("auth", 0); put("message", "Invalid username or password") })
        })
        val cat = q("category_id")
        fun JsonArray.inCat(key: String) = JsonArray(filter { cat == null || it.jsonObject.str(key) == cat })
        return json(when (action) {
            null -> login()
            "get_live_categories" -> categories("live_categories")
            "get_vod_categories" -> categories("vod_categories")
            "get_series_categories" -> categories("series_categories")
            "get_live_streams" -> JsonArray(d.arr("channels").map { it.jsonObject }.map { c ->
                buildJsonObject {
                    put("num", c.int("num")); put("name", c.str("name")); put("stream_type", "live"); put("stream_id", c.int("id"))
                    put("stream_icon", "$url/logos/${c.int("id")}.png"); put("epg_channel_id", c.str("epg"))
                    put("category_id", c.str("cat")); put("tv_archive", if (c.int("archive_days") > 0) 1 else 0)
                    put("tv_archive_duration", c.int("archive_days").toString())
                }
            }).inCat("category_id")
            "get_vod_streams" -> JsonArray(d.arr("movies").map { it.jsonObject }.map { m ->
                buildJsonObject {
                    put("stream_id", m.int("id")); put("name", m.str("name")); put("stream_icon", "$url/covers/${m.int("id")}.jpg")
                    put("category_id", m.str("cat")); put("rating", m.str("rating")); put("container_extension", m.str("ext"))
                }
            }).inCat("category_id")
            "get_series" -> JsonArray(d.arr("series").map { it.jsonObject }.map { s ->
                buildJsonObject {
                    put("series_id", s.int("id")); put("name", s.str("name")); put("cover", "$url/covers/${s.int("id")}.jpg")
                    put("category_id", s.str("cat")); put("plot", s.str("plot")); put("rating", s.str("rating"))
                }
            }).inCat("category_id")
            "get_series_info" -> seriesInfo(q("series_id")?.toIntOrNull())
            "get_short_epg" -> listings(q("stream_id")?.toIntOrNull(), q("limit")?.toIntOrNull() ?: 4, short = true)
            "get_simple_data_table" -> listings(q("stream_id")?.toIntOrNull(), Int.MAX_VALUE, short = false)
            else -> buildJsonArray { }
        })
    }

    private fun login() = buildJsonObject {
        put("user_info", buildJsonObject {
            put("username", user); put("password", pass); put("auth", 1); put("status", account.str("status"))
            put("exp_date", (System.currentTimeMillis() / 1000 + expiresInDays * 86400L).toString())
            put("max_connections", account.int("max_connections").toString()); put("active_cons", "0")
        })
        put("server_info", buildJsonObject { put("timezone", account.str("timezone")); put("timestamp_now", System.currentTimeMillis() / 1000) })
    }

    private fun categories(key: String) = JsonArray(d.arr(key).map { it.jsonObject }.map { c ->
        buildJsonObject { put("category_id", c.str("id")); put("category_name", c.str("name")); put("parent_id", 0) }
    })

    private fun seriesInfo(id: Int?): JsonElement {
        val s = d.arr("series").map { it.jsonObject }.firstOrNull { it.int("id") == id } ?: return buildJsonArray { }
        return buildJsonObject {
            put("info", buildJsonObject { put("name", s.str("name")); put("plot", s.str("plot")); put("cover", "$url/covers/${s.int("id")}.jpg") })
            put("episodes", buildJsonObject {
                for ((season, titles) in s.obj("seasons")) put(season, JsonArray(titles.jsonArray.mapIndexed { i, t ->
                    buildJsonObject {
                        put("id", episodeId(s.int("id"), season.toInt(), i + 1).toString()); put("episode_num", i + 1)
                        put("title", t.jsonPrimitive.content); put("container_extension", "mp4"); put("season", season.toInt())
                    }
                }))
            })
        }
    }

    /** The programmes of channel [c]: back-to-back slots of slot_min minutes, titles in turn, from two days back to two days on. */
    fun programmes(c: JsonObject, nowSec: Long = System.currentTimeMillis() / 1000): List<Programme> {
        val slot = c.int("slot_min") * 60L
        val titles = c.arr("titles").map { it.jsonPrimitive.content }
        val first = (nowSec - 2 * 86400) / slot * slot
        return (0 until (4 * 86400 / slot).toInt()).map { k ->
            val start = first + k * slot
            // Titles cycle by the absolute slot index rather than coming from a real broadcast
            // schedule. With slot_min 30 and three titles, the slot starting at 1800·k shows
            // titles[k mod 3], so every call agrees on what is on.
            Programme(titles[Math.floorMod(start / slot, titles.size.toLong()).toInt()], "${c.str("name")}: ${titles.size} shows", start, start + slot)
        }
    }

    data class Programme(val title: String, val description: String, val start: Long, val end: Long)

    fun channel(id: Int?): JsonObject? = d.arr("channels").map { it.jsonObject }.firstOrNull { it.int("id") == id }

    private fun listings(id: Int?, limit: Int, short: Boolean): JsonElement {
        val c = channel(id) ?: return buildJsonObject { put("epg_listings", buildJsonArray { }) }
        val now = System.currentTimeMillis() / 1000
        val b64 = Base64.getEncoder()
        return buildJsonObject {
            put("epg_listings", JsonArray(programmes(c, now).filter { !short || it.end > now }.take(limit).map { p ->
                buildJsonObject {
                    put("title", b64.encodeToString(p.title.toByteArray())); put("description", b64.encodeToString(p.description.toByteArray()))
                    put("start_timestamp", p.start.toString()); put("stop_timestamp", p.end.toString()); put("channel_id", c.str("epg"))
                }
            }))
        }
    }

    private fun xmltv(): String {
        val f = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        val chans = d.arr("channels").map { it.jsonObject }.filter { it.str("epg").isNotEmpty() }
        for (c in chans) sb.append("<channel id=\"${c.str("epg")}\"><display-name>${c.str("name")}</display-name></channel>\n")
        for (c in chans) for (p in programmes(c)) sb.append("<programme start=\"${f.format(Date(p.start * 1000))}\" stop=\"${f.format(Date(p.end * 1000))}\" " +
            "channel=\"${c.str("epg")}\"><title>${p.title}</title><desc>${p.description}</desc></programme>\n")
        return sb.append("</tv>\n").toString()
    }

    private fun adsWithBase(): JsonElement {
        val a = d.obj("ads")
        return JsonObject(a + ("ads" to JsonArray(a.arr("ads").map { ad ->
            val o = ad.jsonObject
            JsonObject(o + ("mediaUrl" to JsonPrimitive(o.str("mediaUrl").let { if (it.startsWith("/")) url + it else it })))
        })))
    }

    private fun stream(path: String): MockResponse {
        val m = STREAM.matchEntire(path)!!
        if (!ok(m.groupValues[2], m.groupValues[3])) return denied()
        streams += path
        if (m.groupValues[1] == "live" && path.endsWith(".m3u8")) return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
            .setBody(hls(path.substringAfterLast('/').removeSuffix(".m3u8")))
        // A real panel sends encoded video, but here every answer is the same counter pattern of
        // streamBytes bytes, only labelled video/mp2t. It is throttled to a tenth of
        // streamBytesPerSecond per 100 ms, which is 52,428 bytes per tick at the default 512
        // KiB/s.
        val body = Buffer().write(ByteArray(streamBytes) { (it % 251).toByte() })
        return MockResponse().setHeader("Content-Type", "video/mp2t").setBody(body)
            .throttleBody(streamBytesPerSecond / 10, 100, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /** A live HLS media playlist of channel [id]: the three latest 2 s segments by the clock, each that channel's stream bytes. */
    private fun hls(id: String): String {
        // A real live playlist lists segments that exist, but this sequence number comes from the
        // clock alone: the current 2 s index minus 3. At 1,000,000 s it is 499,997, listing
        // segments 499,997 to 499,999, all answered with the same bytes.
        val seq = System.currentTimeMillis() / 2000 - 3
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$seq\n" +
            (seq until seq + 3).joinToString("") { "#EXTINF:2.0,\n$id/$it.ts\n" }
    }

    companion object {
        private val STREAM = Regex("/(live|movie|series|timeshift)/([^/]+)/([^/]+)/.+")
        fun episodeId(series: Int, season: Int, num: Int) = series * 100 + season * 10 + num
        private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.content ?: ""
        private fun JsonObject.int(k: String) = (this[k] as JsonPrimitive).int
        private fun JsonObject.obj(k: String) = this[k]!!.jsonObject
        private fun JsonObject.arr(k: String) = this[k]!!.jsonArray
    }
}
