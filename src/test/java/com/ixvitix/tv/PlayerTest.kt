package com.ixvitix.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixvitix.core.Catchup
import com.ixvitix.core.GuideDay
import com.ixvitix.core.ServerTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import androidx.media3.common.C as MediaC
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class PlayerTest : AppTest() {
    private fun PlayerActivity.press(code: Int, repeat: Int = 0, up: Boolean = true) {
        dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        if (up) dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
        compose.waitForIdle()
    }
    /** Lets [ms] pass on the main looper's clock, which the player's timers run on. */
    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle() }
    /** Waits until the stream playing has failed on the stub's bytes, so no late failure meets the next one. */
    private fun PlayerActivity.settle() = until { player.playerError != null }
    /** Waits for [cond] while the main looper's clock runs. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(30_000) { idle(20); cond() }
    private fun now() = System.currentTimeMillis() / 1000
    private fun count(path: String) = stub.streams.count { it.endsWith(path) }
    /** Runs [act] and waits until the stub sees one more request for a stream ending with [path]. */
    private fun <T> plays(path: String, act: () -> T): T {
        val n = count(path); return act().also { compose.waitUntil(30_000) { count(path) > n } }
    }
    private fun openLive(name: String): PlayerActivity { click("Live TV"); click(name); return started(PlayerActivity::class.java) }
    private fun clickExact(t: String) = compose.onNode(hasText(t) and hasClickAction()).performClick()
    private fun timeshift(start: Long, id: Int) = "/${Catchup.formatUrlTime(start - Math.floorMod(start, 60L), ServerTime.zone(app.prefs.serverTz))}/$id.ts"

    @Test fun aChannelFromLiveTvPlaysWithItsInfo() {
        signIn(); launch()
        val now = now()
        val onNow = stub.programmes(stub.channel(101)!!).first { it.start <= now && now < it.end }
        plays("/live/demo/demo123/101.ts") { openLive("Harbour News") }
        waitText("Now: ${onNow.title}")
        assertEquals(101, app.prefs.lastChannel); assertEquals(listOf(101), app.prefs.recent)
        idle(app.prefs.infoDelay * 1000L + 100)
        gone("Now: ${onNow.title}")
    }

    @Test fun zappingWrapsAndInvertsAndGoesBackToThePreviousChannel() {
        signIn(); launch()
        var p = openLive("Harbour News")
        plays("/102.ts") { p.press(KeyEvent.KEYCODE_DPAD_UP) }
        p.press(KeyEvent.KEYCODE_DPAD_DOWN)
        plays("/301.ts") { p.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        app.prefs.zapInvert = true
        plays("/202.ts") { p.press(KeyEvent.KEYCODE_DPAD_UP) }
        plays("/301.ts") { p.press(KeyEvent.KEYCODE_LAST_CHANNEL) }
        assertEquals(202, app.prefs.prevChannel)
        // A channel opened from the list after leaving the player: back goes to the one watched before.
        p.finish()
        p = openLive("Goal Sports")
        plays("/301.ts") { p.press(KeyEvent.KEYCODE_LAST_CHANNEL) }
        assertEquals(301, p.cur()?.streamId)
    }

    @Test fun typedDigitsPickByNumberOrPosition() {
        signIn(); app.prefs.autoReconnect = false; launch()
        val p = openLive("Harbour News")
        p.settle()
        plays("/201.ts") { p.press(KeyEvent.KEYCODE_1); p.press(KeyEvent.KEYCODE_0); idle(1600) }
        // Digits gather while typed within 1.5 s, the last four count.
        for (d in 1..5) { p.press(KeyEvent.KEYCODE_0 + d); idle(1000) }
        idle(600)
        assertTrue(ShadowToast.showedToast("No channel 2345"))
        app.prefs.numberMode = 1
        p.press(KeyEvent.KEYCODE_1); p.press(KeyEvent.KEYCODE_0); idle(1600)
        assertTrue(ShadowToast.showedToast("No channel 10"))
        assertEquals(201, p.cur()?.streamId)
        p.settle()
        plays("/202.ts") { p.press(KeyEvent.KEYCODE_4); idle(1600) }
    }

    @Test fun theDrawerAndTheGroupPanelOpenAndPick() {
        signIn(); launch()
        val p = openLive("Harbour News")
        p.press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitText("3. Goal Sports")
        plays("/201.ts") { p.press(KeyEvent.KEYCODE_DPAD_DOWN); p.press(KeyEvent.KEYCODE_DPAD_DOWN); p.press(KeyEvent.KEYCODE_DPAD_CENTER) }
        assertFalse(p.drawer)
        app.prefs.longOkAction = 1
        p.press(KeyEvent.KEYCODE_DPAD_CENTER, up = false); p.press(KeyEvent.KEYCODE_DPAD_CENTER, 1)
        assertTrue(p.groups); assertFalse(p.drawer)
        clickExact("Favorites"); compose.waitForIdle()
        assertEquals("No channels in Favorites", ShadowToast.getTextOfLatestToast())
        clickExact("Sports")
        waitText("2. Track and Field")
        plays("/202.ts") { clickExact("2. Track and Field") }
        assertEquals(listOf(201, 202), PlayQueue.items.map { it.streamId })
        // The OK after a held one opens the drawer again; Menu on a row makes it a favourite.
        p.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(p.drawer)
        p.press(KeyEvent.KEYCODE_MENU)
        until { ShadowToast.getTextOfLatestToast() == "Added to Favorites" }
        p.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle()
        p.press(KeyEvent.KEYCODE_MENU)
        clickExact("Favorites")
        waitText("1. Track and Field")
        assertEquals(listOf(202), PlayQueue.items.map { it.streamId })
    }

    @Test fun aFinishedProgrammeInTheGuidePlaysFromTheArchive() {
        signIn(); launch()
        click("TV Guide"); waitText("Harbour News")
        compose.waitUntil(30_000) { app.prefs.serverTz != null }
        app.prefs.serverTz = "Asia/Tokyo"
        val now = now()
        val prog = stub.programmes(stub.channel(101)!!).last { it.end <= now }
        if (prog.start < GuideDay.window(0, now).first) click("\u25c0")
        // The title's latest tile, found again where the day's listing replaced it.
        compose.waitUntil(30_000) { runCatching {
            val n = compose.onAllNodes(hasText("\u27f2 ${prog.title}") and hasClickAction()).fetchSemanticsNodes().maxBy { it.positionInRoot.x }
            compose.onNode(SemanticsMatcher("#${n.id}") { it.id == n.id }).apply { runCatching { performScrollTo() } }.performClick()
        }.isSuccess }
        started(PlayerActivity::class.java)
        val start = Catchup.formatUrlTime(prog.start, ServerTime.zone("Asia/Tokyo"))
        compose.waitUntil(30_000) { stub.streams.any { it.endsWith("/$start/101.ts") } }
        val min = stub.streams.last { it.endsWith("/$start/101.ts") }.split('/')[4].toInt()
        assertTrue(min in Catchup.request(prog.start, now).durationMin..Catchup.request(prog.start, now()).durationMin)
        waitText("\u27f2 From")
        // The info line names the programme being played, not the one on now.
        waitText("Now: ${prog.title}")
    }

    @Test fun theHlsSettingPlaysAChannelsPlaylistAndItsSegments() {
        signIn(); launch()
        click("Settings"); click("Playback"); click("Live streams as HLS")
        compose.waitUntil(30_000) { app.prefs.useHls }
        val p = plays("/live/demo/demo123/101.m3u8") { openLive("Harbour News") }
        until { stub.streams.any { Regex("/live/demo/demo123/101/\\d+\\.ts").matches(it) } }
        assertFalse(p.isFinishing)
    }

    @Test fun theControllersNextPlaysTheNextQueuedEpisode() {
        signIn(); launch()
        click("Series"); click("Dockside Detectives"); click("3. Low Tide")
        val p = started(PlayerActivity::class.java)
        p.settle()
        plays("/series/demo/demo123/70021.mp4") { p.findViewById<View>(androidx.media3.ui.R.id.exo_next).performClick(); idle(3100) }
        assertEquals("Dockside Detectives S2 E1 New Berth", p.cur()?.title)
    }

    @Test fun seekingStaysWithinTheArchiveAndReturnsToLive() {
        signIn(); app.prefs.autoReconnect = false; launch()
        val p = openLive("Kiddo")
        streamed("/301.ts")
        // 10 s back is within the live edge: it stays live.
        p.press(KeyEvent.KEYCODE_DPAD_LEFT); idle(800)
        p.press(KeyEvent.KEYCODE_DPAD_RIGHT); idle(800)
        assertTrue(stub.streams.none { it.contains("/timeshift/") && it.endsWith("/301.ts") })
        p.settle()
        plays(timeshift(now() - 20, 301)) { p.press(KeyEvent.KEYCODE_DPAD_LEFT); p.press(KeyEvent.KEYCODE_DPAD_LEFT); idle(800) }
        p.settle()
        plays("/live/demo/demo123/301.ts") { p.press(KeyEvent.KEYCODE_DPAD_RIGHT); p.press(KeyEvent.KEYCODE_DPAD_RIGHT); idle(800) }
        // A held key steps 300 s; 300 of them reach past the one day of archive, which stops it.
        p.settle()
        plays(timeshift(now() - 86400, 301)) { repeat(300) { p.press(KeyEvent.KEYCODE_DPAD_LEFT, 25, up = false) }; idle(800) }
    }

    @Test fun thePlaybackSettingsApply() {
        signIn(); app.prefs.aspect = 2; launch()
        val p = openLive("City 24")
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val view = views(p.window.decorView).filterIsInstance<PlayerView>().first()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        assertTrue(MediaC.TRACK_TYPE_TEXT in p.player.trackSelectionParameters.disabledTrackTypes)
        // A failed stream is asked for again after 3 s, or with reconnecting off reported.
        p.settle()
        plays("/102.ts") { idle(3100) }
        app.prefs.autoReconnect = false
        p.settle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Playback failed"))
        // An external player gets the stream instead.
        app.prefs.externalPlayer = true
        val q = openLive("Kiddo")
        val ext = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to app.client!!.liveUrl(301, "ts"), ext.action to ext.dataString)
        assertTrue(q.isFinishing)
    }

    @Test fun aMovieResumesWhereItWasLeft() {
        signIn()
        val url = app.client!!.movieUrl(5001, "mp4")
        Resume.save(PlayQueue.Item("The Long Road", url, null, null, false), 65_000, 0)
        val saved = Resume.get(url)!!.at
        launch()
        click("Movies"); click("The Long Road")
        compose.waitUntil(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        click("Resume from 1:05")
        assertEquals(65_000, player.get().player.currentPosition)
        Thread.sleep(5)
        // Leaving saves the position again.
        player.pause().stop()
        assertEquals(65_000, Resume.get(url)!!.posMs)
        assertTrue(Resume.get(url)!!.at > saved)
    }
}
