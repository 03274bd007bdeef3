package com.ixvitix.tv

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

/** The recordings, newest first; a recording's menu plays, stops or deletes it. */
@Composable
fun RecordingsScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val recs by App.inst.db.rec().all().collectAsState(initial = emptyList())
    val menu = remember { mutableStateOf<Recording?>(null) }
    if (recs.isEmpty()) { EmptyState("No recordings yet \u2014 record from a channel's menu or the TV Guide"); return }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
        items(recs, key = { RecordingIdSelector(it)!! }) { r ->
            Tv(Modifier.fillMaxWidth(), onClick = RecordingMenuAction(r, menu), onLongClick = RecordingMenuAction(r, menu)) {
                Column(Modifier.padding(10.dp)) {
                    T(r.title, 15)
                    T("${r.channelName} \u2022 ${dayLabel(r.startAt / 1000)} ${hhmm(r.startAt / 1000)} \u2022 ${r.durationMin} min \u2022 " +
                        "${r.status} \u2022 ${r.bytes / 1_048_576} MB", 12, C.dim)
                }
            }
        }
    }
    menu.value?.let { r ->
        val live = r.status == "RECORDING" || r.status == "SCHEDULED"
        ItemMenu(r.title, buildList {
            if (File(r.path).exists()) add("\u25b6 Play" to { play(ctx, listOf(PlayQueue.Item(r.title, Uri.fromFile(File(r.path)).toString(), null, null, false)), 0) })
            if (live) add("\u25a0 Stop" to { stopRecording(ctx, r) })
            add("\u2715 Delete" to {
                if (live) stopRecording(ctx, r)
                scope.launch { File(r.path).delete(); App.inst.db.rec().delete(r) }
            })
        }) { menu.value = null }
    }
}

// A running recording stops and keeps what it wrote; a scheduled one loses its alarm.
private fun stopRecording(ctx: android.content.Context, r: Recording) {
    RecordService.cancelAlarm(ctx, r.id)
    if (r.status == "RECORDING") RecordService.stop(ctx, r.id)
    else kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { App.inst.db.rec().update(r.copy(status = "CANCELLED")) }
}
