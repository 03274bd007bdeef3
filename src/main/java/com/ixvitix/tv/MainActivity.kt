package com.ixvitix.tv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Host for the TV app shell. Routes by intent:
 *  - an intent carrying a `watch` channel id plays that channel (directly when the activity is
 *    already running, otherwise it is handed to the compose host via [MainIntent]);
 *  - otherwise it shows the [RemoteActivity] screen.
 */
class MainActivity : ComponentActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        watch(intent.getIntExtra("watch", -1))
    }

    /** Plays channel [id], as a `watch` intent asks. */
    fun watch(channel: Int) {
        // Ids of zero or below, including the -1 default for a missing extra, are ignored.
        val id = channel.takeIf { it > 0 } ?: return
        val client = App.inst.client ?: return
        val channels = App.inst.liveAll?.let { App.inst.visibleChannels(it) }
        val start = channels?.indexOfFirst { it.id == id } ?: -1
        // A channel found in the visible list plays with that whole list queued from its position;
        // otherwise a one-item queue is built from its live URL.
        if (channels != null && start >= 0) play(this, liveItems(channels), start)
        else play(this, listOf(PlayQueue.Item("Channel", client.liveUrl(id, App.inst.liveExt()), icon = null, streamId = id, live = true)), 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a cold start the id is only stored, for the compose host to read through MainIntent.
        intent?.getIntExtra("watch", -1)?.takeIf { it > 0 }?.let { MainIntent.watch = it }
        setContent { RemoteActivity() }
    }
}
