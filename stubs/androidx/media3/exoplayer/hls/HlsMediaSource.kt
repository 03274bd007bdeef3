/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which the package registries here
 * don't serve. DefaultMediaSourceFactory loads HlsMediaSource$Factory by name for `.m3u8` URLs and the HLS
 * MIME type; this one has only the members it calls. The source reads the media playlist through the
 * player's data source and plays its segments in order (no master playlists, no refreshing of live ones).
 */
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.io.IOException

/**
 * Comment only where this stub does less than media3's HlsMediaSource.
 */
class HlsMediaSource private constructor(private val item: MediaItem, private val data: DataSource.Factory) : CompositeMediaSource<Unit>() {
    class Factory(private val data: DataSource.Factory) : MediaSource.Factory {
        /**
         * The provider is ignored here, while media3's factory keeps it for the sources it builds.
         */
        override fun setDrmSessionManagerProvider(p: DrmSessionManagerProvider) = this
        /**
         * The policy is ignored in this stub, which never retries a failed playlist load. media3's
         * factory hands the policy on, and its loads are retried as the policy directs.
         */
        override fun setLoadErrorHandlingPolicy(p: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(item: MediaItem): MediaSource = HlsMediaSource(item, data)
    }

    private var loader: Loader? = null
    private var segments: MediaSource? = null

    override fun getMediaItem() = item

    override fun prepareSourceInternal(t: TransferListener?) {
        super.prepareSourceInternal(t)
        val playlist = ParsingLoadable(data.createDataSource(), item.localConfiguration!!.uri, C.DATA_TYPE_MANIFEST) { uri, input ->
            parse(uri, input.bufferedReader().readText())
        }
        loader = Loader("HlsMediaSource").apply { startLoading(playlist, object : Loader.Callback<ParsingLoadable<MediaSource>> {
            override fun onLoadCompleted(l: ParsingLoadable<MediaSource>, elapsedMs: Long, durationMs: Long) {
                segments = l.result; prepareChildSource(Unit, l.result!!)
            }
            override fun onLoadCanceled(l: ParsingLoadable<MediaSource>, elapsedMs: Long, durationMs: Long, released: Boolean) {}
            override fun onLoadError(l: ParsingLoadable<MediaSource>, elapsedMs: Long, durationMs: Long, e: IOException, errors: Int) =
                Loader.DONT_RETRY_FATAL
        }, 0) }
    }

    /** The segments of a media playlist, each after its #EXTINF duration, one after another. */
    private fun parse(base: Uri, text: String): MediaSource {
        val b = ConcatenatingMediaSource2.Builder().setMediaItem(item)
        var durMs = C.TIME_UNSET
        var n = 0
        for (line in text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) when {
            line.startsWith("#EXTINF:") -> durMs = (line.removePrefix("#EXTINF:").substringBefore(',').toDouble() * 1000).toLong()
            // Tags other than #EXTINF are skipped, so encryption keys, byte ranges and
            // discontinuities have no effect here. media3's playlist parser acts on them.
            line.startsWith("#") -> {}
            else -> { b.add(ProgressiveMediaSource.Factory(data).createMediaSource(MediaItem.fromUri(UriUtil.resolveToUri(base.toString(), line))), durMs); n++ }
        }
        if (n == 0) throw ParserException.createForMalformedManifest("No segments in $base", null)
        return b.build()
    }

    override fun maybeThrowSourceInfoRefreshError() { loader?.maybeThrowError(); super.maybeThrowSourceInfoRefreshError() }

    override fun onChildSourceInfoRefreshed(id: Unit, source: MediaSource, timeline: Timeline) = refreshSourceInfo(timeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(period: MediaPeriod) = segments!!.releasePeriod(period)

    override fun releaseSourceInternal() {
        loader?.release(); loader = null; segments = null
        super.releaseSourceInternal()
    }
}
