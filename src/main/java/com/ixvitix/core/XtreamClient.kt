package com.ixvitix.core

import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

data class Credentials(val user: String, val pass: String)

/** Client of an Xtream-Codes panel: player_api.php actions, xmltv.php and the stream paths. */
class XtreamClient(base: String, private val credentials: Credentials, private val http: OkHttpClient = defaultHttp) {
    private val base = at(base).trimEnd('/')
    val username: String get() = credentials.user
    private val u get() = credentials.user
    private val p get() = credentials.pass

    /** The account; throws [XtreamException] when the server refuses the login or answers nonsense. */
    suspend fun authenticate(): AccountInfo {
        val root = api(null) as? JsonObject ?: throw XtreamException("Unexpected server response")
        val user = root["user_info"] as? JsonObject ?: throw XtreamException("Unexpected server response")
        if (user.i("auth") != 1) throw XtreamException(user.s("message") ?: "Wrong username or password")
        return AccountInfo(user.s("username") ?: u, user.s("status") ?: "Active", user.l("exp_date"),
            user.i("max_connections"), user.i("active_cons"), (root["server_info"] as? JsonObject)?.s("timezone"))
    }

    suspend fun liveCategories(): List<Category> = categories("get_live_categories")
    suspend fun vodCategories(): List<Category> = categories("get_vod_categories")
    suspend fun seriesCategories(): List<Category> = categories("get_series_categories")

    suspend fun liveStreams(): List<LiveStream> = objects(api("get_live_streams")).mapNotNull { o ->
        LiveStream(o.i("stream_id") ?: return@mapNotNull null, o.s("name") ?: "", o.s("stream_icon"), o.s("category_id"),
            o.s("epg_channel_id"), o.i("num") ?: 0, o.i("tv_archive") == 1, o.i("tv_archive_duration") ?: 0)
    }

    suspend fun vodStreams(): List<VodStream> = objects(api("get_vod_streams")).mapNotNull { o ->
        VodStream(o.i("stream_id") ?: return@mapNotNull null, o.s("name") ?: "", o.s("stream_icon"), o.s("category_id"),
            o.s("rating"), o.s("container_extension") ?: "mp4")
    }

    suspend fun series(): List<Series> = objects(api("get_series")).mapNotNull { o ->
        Series(o.i("series_id") ?: return@mapNotNull null, o.s("name") ?: "", o.s("cover"), o.s("category_id"), o.s("plot"), o.s("rating"))
    }

    /** A series with its episodes, ordered by season and number. */
    suspend fun seriesInfo(id: Int): SeriesInfo {
        val root = api("get_series_info", "series_id" to "$id") as? JsonObject ?: throw XtreamException("Unexpected server response")
        val info = root["info"] as? JsonObject ?: JsonObject(emptyMap())
        // Episodes arrive grouped by season, as an object keyed by season or as an array of arrays.
        val groups = when (val e = root["episodes"]) { is JsonObject -> e.values.toList(); is JsonArray -> e.toList(); else -> emptyList() }
        val episodes = groups.flatMap { objects(it) }.mapNotNull { o ->
            Episode(o.i("id") ?: return@mapNotNull null, o.i("season") ?: 1, o.i("episode_num") ?: 0, o.s("title") ?: "",
                o.s("container_extension") ?: "mp4")
        }.sortedWith(compareBy({ it.season }, { it.num }))
        return SeriesInfo(info.s("name") ?: "", info.s("plot"), info.s("cover"), episodes)
    }

    suspend fun shortEpg(id: Int, limit: Int): List<EpgEntry> =
        epg(api("get_short_epg", "stream_id" to "$id", "limit" to "$limit"))

    suspend fun fullEpg(id: Int): List<EpgEntry> = epg(api("get_simple_data_table", "stream_id" to "$id"))

    fun liveUrl(id: Int, ext: String) = "$base/live/$u/$p/$id.$ext"
    fun movieUrl(id: Int, ext: String) = "$base/movie/$u/$p/$id.$ext"
    fun episodeUrl(id: Int, ext: String) = "$base/series/$u/$p/$id.$ext"

    /** Catch-up of channel [id] from [startSec] for [durationMin], the start written in the server's zone [tz]. */
    fun catchupUrl(id: Int, startSec: Long, durationMin: Int, tz: TimeZone) =
        "$base/timeshift/$u/$p/$durationMin/${Catchup.formatUrlTime(startSec, tz)}/$id.ts"

    val xmltvUrl: String get() = "$base/xmltv.php?username=$u&password=$p"

    private suspend fun categories(action: String) = objects(api(action)).mapNotNull { o ->
        Category(o.s("category_id") ?: return@mapNotNull null, o.s("category_name") ?: "")
    }

    private fun objects(e: JsonElement?): List<JsonObject> = (e as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    // Titles and descriptions arrive base64-encoded.
    private fun epg(e: JsonElement): List<EpgEntry> = objects((e as? JsonObject)?.get("epg_listings")).mapNotNull { o ->
        EpgEntry(b64(o.s("title")), b64(o.s("description")), o.l("start_timestamp") ?: return@mapNotNull null,
            o.l("stop_timestamp") ?: return@mapNotNull null)
    }.sortedBy { it.start }

    private suspend fun api(action: String?, vararg params: Pair<String, String>): JsonElement = withContext(Dispatchers.IO) {
        val url = "$base/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", u).addQueryParameter("password", p)
            .apply { action?.let { addQueryParameter("action", it) }; params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        http.newCall(Request.Builder().url(url).header("User-Agent", "MRTV/1.0").build()).execute().use { r ->
            if (!r.isSuccessful) throw XtreamException("Server answered HTTP ${r.code}")
            runCatching { Json.parseToJsonElement(r.body!!.string()) }.getOrElse { throw XtreamException("Unexpected server response") }
        }
    }

    companion object {
        /** The one HTTP client of the app. */
        val defaultHttp: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

        /**
         * The setting `mrtv.server` (a JVM system property, e.g. http://127.0.0.1:8080) points every
         * server address of the app (panel, ads and status feed) at that one server; unset, [url] stays.
         */
        fun at(url: String): String {
            val server = System.getProperty("mrtv.server")?.trimEnd('/') ?: return url
            val parsed = url.toHttpUrl()
            return server + parsed.encodedPath + (parsed.encodedQuery?.let { "?$it" } ?: "")
        }
    }
}
