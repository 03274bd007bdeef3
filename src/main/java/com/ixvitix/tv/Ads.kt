/*
 * Supplies remote ad configuration and draws a rotating ad banner. Ads.start fills a shared
 * StateFlow from a cached file, then refetches every three hours in a background coroutine; until
 * a value is assigned, the flow holds null. AdBanner collects that flow, filters ads through
 * AdLogic.eligible, cycles through them on a timer, and draws either an image or a muted looping
 * video. Clicking a clickable ad shows a QR dialog when App.inst.isTv() is true and opens the link
 * otherwise.
 */
package com.ixvitix.tv

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ixvitix.core.Ad
import com.ixvitix.core.AdConfig
import com.ixvitix.core.AdLogic
import com.ixvitix.core.XtreamClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Remote ad config: loads the cached copy immediately, then polls every 3h
 * and replaces the config (and the cache) only when the response parses.
 */
object Ads {
    val config: MutableStateFlow<AdConfig?> = MutableStateFlow(null)

    fun start(ctx: Context) {
        val cacheFile = File(ctx.filesDir, "ads.json")
        // Any failure reading or parsing the cache is swallowed, leaving the previous value in
        // place.
        try { config.value = AdLogic.parse(cacheFile.readText()) } catch (e: Throwable) {}

        // Each call launches its own loop in a new scope, and nothing here cancels it; the first
        // fetch runs at once.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            while (isActive) {
                try {
                    val req = Request.Builder().url(XtreamClient.at("https://tvapp.example/ads.json")).build()
                    XtreamClient.defaultHttp.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val text = resp.body!!.string()
                            val parsed = AdLogic.parse(text)
                            if (parsed != null) {
                                config.value = parsed
                                // The cache is rewritten only after the text parses, so a bad
                                // response leaves both the config and the file untouched.
                                cacheFile.writeText(text)
                            }
                        }
                    }
                } catch (e: Throwable) { /* keep current config */ }
                // 3 × 60 × 60 × 1000 = 10,800,000 ms; the delay sits outside the try, so failed
                // fetches also wait the full period.
                delay(3 * 60 * 60 * 1000L)
            }
        }
    }
}


fun qr(text: String, size: Int = 360): Bitmap {
    val mat = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    // There is one ARGB value per pixel, in row-major order: for size 360, index 361 is x = 1, y =
    // 1, and set modules become black.
    for (i in pixels.indices) {
        val x = i % size
        val y = i / size
        pixels[i] = if (mat.get(x, y)) AndroidColor.BLACK else AndroidColor.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * A rotating ad strip. Renders nothing when no ads are eligible for this
 * device class + [placement]. TV + clickUrl → shows a QR dialog (media never
 * clickable); mobile + clickUrl → opens the link.
 */
@Composable
fun AdBanner(placement: String, modifier: Modifier = Modifier, height: Int = 70) {
    val config by Ads.config.collectAsState()
    // The list is recomputed only when config or placement changes; the isTv() result is not a
    // key.
    val ads = remember(config, placement) { AdLogic.eligible(config, placement, App.inst.isTv()) }
    if (ads.isEmpty()) return

    // The start index is random and is reset whenever the ads list changes; the early return above
    // keeps random() off an empty range.
    var index by remember(ads) { mutableStateOf(ads.indices.random()) }
    LaunchedEffect(ads) {
        while (true) {
            // rotateSeconds defaults to 20 and is clamped to at least 5, so a value of 3 gives a
            // 5000 ms period.
            val period = ((config?.rotateSeconds ?: 20).coerceAtLeast(5)) * 1000L
            delay(period)
            // The index wraps around: with three ads, index 2 becomes 0.
            index = (index + 1) % ads.size
        }
    }
    val ad = ads[index % ads.size]
    val ctx = LocalContext.current
    val tv = App.inst.isTv()
    var qrAd by remember { mutableStateOf<Ad?>(null) }
    // Only clickable ads reach qrAd, so the clickUrl!! below is non-null.
    val clickable = ad.clickUrl != null

    // Both branches share this lambda, so clickable and plain ads render the same.
    val content: @Composable () -> Unit = {
        Box(
            Modifier.fillMaxWidth().height(height.dp).background(C.panel),
            contentAlignment = Alignment.Center,
        ) {
            // A type of "video" plays the media inline; any other type is loaded as an image
            // fitted to the strip.
            if (ad.type == "video") AdVideo(ad.mediaUrl)
            else AsyncImage(
                ad.mediaUrl, null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }

    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
    if (clickable) {
        Tv(
            onClick = {
                if (tv) qrAd = ad
                else runCatching {
                    // Any failure, such as no activity being able to open the link, is swallowed
                    // by runCatching.
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { _ -> content() }
    } else {
        content()
    }
    }

    // The dialog shows while qrAd holds an ad; dismissing it or pressing Close clears it.
    qrAd?.let { a ->
        val bmp = remember(a.clickUrl) { qr(a.clickUrl!!) }
        AlertDialog(
            onDismissRequest = { qrAd = null },
            containerColor = C.panel2,
            title = { Text("SCAN TO OPEN", fontWeight = FontWeight.Bold) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The 360-pixel bitmap from qr is drawn at 220 dp, with the URL printed below
                    // it.
                    Image(bmp.asImageBitmap(), null, Modifier.size(220.dp))
                    T(a.clickUrl!!, size = 13, color = C.dim, maxLines = 2)
                }
            },
            confirmButton = { Tv(onClick = { qrAd = null }) { T("Close") } },
        )
    }
}

@Composable
private fun AdVideo(url: String) {
    val ctx = LocalContext.current
    // One player is built per url: muted, looping, and set to play as soon as it is prepared.
    val player = remember(url) {
        ExoPlayer.Builder(ctx).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ALL
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }
    // This is keyed on url like the remember above, so each player is released when the url
    // changes or the view leaves composition.
    DisposableEffect(url) { onDispose { player.release() } }
    AndroidView(
        factory = {
            PlayerView(it).apply {
                useController = false
                this.player = player
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                // The view is not focusable, so D-pad focus passes over the video.
                isFocusable = false
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
