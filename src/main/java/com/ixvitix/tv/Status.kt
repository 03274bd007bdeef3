/*
 * StatusPoller loads cached status into StatusFeed, refreshes it at once, then every 30 minutes.
 * StatusBanner collects StatusFeed.current and asks ServerStatus.visible for the status to show,
 * given the current time and the dismissed set. It draws that status as a row with a tone strip,
 * title, message, optional link button and dismiss button.
 */
package com.ixvitix.tv

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixvitix.core.ServerStatus
import kotlinx.coroutines.delay

/** Kick the fetch off once, plus a gentle re-check every 30 min while open. */
@Composable
fun StatusPoller() {
    // Keyed on Unit, so it starts once when composed and is cancelled, ending the loop, when
    // StatusPoller leaves composition.
    LaunchedEffect(Unit) {
        // The cache is loaded before the first refresh.
        StatusFeed.loadCache()
        StatusFeed.refresh()
        while (true) {
            // 30 × 60,000 ms = 1,800,000 ms between refreshes.
            delay(30 * 60_000L)
            StatusFeed.refresh()
        }
    }
}

/** The actual line. Renders nothing — not even a gap — when there's nothing to say. */
@Composable
fun StatusBanner() {
    val ctx = LocalContext.current
    val status by StatusFeed.current.collectAsState()
    // remember reads the dismissed set only once, so the dismiss button must reassign dis to
    // trigger a recompute.
    var dis by remember { mutableStateOf(StatusFeed.dismissed()) }
    // Tick the clock every minute so visibility is re-evaluated.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on status, so each new status restarts the loop and updates now immediately.
    LaunchedEffect(status) {
        while (true) {
            now = System.currentTimeMillis()
            delay(60_000L)
        }
    }

    // A null result returns before any layout is emitted, so nothing takes space.
    val s = ServerStatus.visible(status, now, dis) ?: return

    // Any level other than "outage" or "warning" gets the default silver tone.
    val tone = when (s.level) {
        "outage" -> Color(0xFFB0605C)
        "warning" -> Color(0xFFC9CDD2)
        else -> C.silver
    }

    Row(
        Modifier.fillMaxWidth().padding(8.dp).background(C.panel2, RoundedCornerShape(10.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the left corners are rounded, so the strip lines up with the row's 10dp corners.
        Box(Modifier.width(5.dp).height(56.dp).background(tone, RoundedCornerShape(topStart = 10.dp, bottomStart = 10.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp)) {
            if (s.title.isNotEmpty())
                T("${if (s.isOutage) "\u26a0 " else ""}${s.title}", 15, C.white, bold = true)
            if (s.message.isNotEmpty()) T(s.message, 13, C.silver, maxLines = 3)
        }
        // The Details button exists only when the status has a link.
        s.link?.let { l ->
            Tv(onClick = {
                // Open the link; fall back to a toast showing it if nothing can handle it.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(l)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { Toast.makeText(ctx, l, Toast.LENGTH_LONG).show() }
            }) { T("Details", 13, C.silver) }
        }
        // Dismiss this status and refresh the dismissed set.
        Tv(onClick = { StatusFeed.dismiss(s.id); dis = StatusFeed.dismissed() }) { T("\u2715", 15, C.white) }
    }
}
