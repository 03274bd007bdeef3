package com.ixvitix.tv

import android.app.AlarmManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import com.ixvitix.core.Catchup
import com.ixvitix.core.EpgEntry
import com.ixvitix.core.GuideDay
import com.ixvitix.core.ServerTime
import com.ixvitix.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
class GuideTest : AppTest() {
    private val now get() = System.currentTimeMillis() / 1000
    private fun progs(id: Int) = stub.programmes(stub.channel(id)!!)
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtTime }

    /** The programme's tile, found where the time header puts its start: 5 dp a minute, inside a 1 dp gap. */
    private fun tile(p: StubServer.Programme): SemanticsNode {
        var found: SemanticsNode? = null
        compose.waitUntil(30_000) {
            val tick = compose.onAllNodes(hasText(hhmm(p.start))).fetchSemanticsNodes().firstOrNull()?.positionInRoot?.x
            found = compose.onAllNodes(hasText(p.title, substring = true) and hasClickAction()).fetchSemanticsNodes()
                .firstOrNull { tick != null && Math.abs(it.positionInRoot.x - tick - 1) < 1.5f }
            found != null
        }
        assertEquals((p.end - p.start) / 60 * 5 - 2f, found!!.size.width.toFloat(), 1.5f)
        return found!!
    }
    /** Focuses the tile with the D-pad and presses OK. */
    private fun ok(n: SemanticsNode, press: Boolean = true) = compose.onAllNodes(SemanticsMatcher("#${n.id}") { it.id == n.id }).onFirst().run {
        performSemanticsAction(SemanticsActions.RequestFocus); if (press) performKeyInput { pressKey(Key.DirectionCenter) }
    }
    /** Opens the guide once its XMLTV is in, so the rows no longer change under the D-pad. */
    private fun guide() { signIn(); launch(); click("TV Guide"); compose.waitUntil(30_000) { app.prefs.epgStatus != "Never" } }

    @Test fun rowsShowTheProgrammesInTheirSlotsTodayAndYesterday() {
        stub.streams.clear(); guide()
        val next = progs(102).first { it.start > now }
        ok(tile(next), press = false)
        waitText("${hhmm(next.start)} \u2014 ${hhmm(next.end)}  \u2022  30 minutes"); waitText(next.description)
        streamed("/102.ts")
        click("\u25c0"); waitText("Yesterday")
        val ws = GuideDay.window(-1, now).first
        tile(progs(101).first { it.start == ws + 18 * 3600 })
        click("\u25c0"); compose.onNodeWithText("Yesterday").assertExists()
    }

    @Test fun theProgrammeMenuSetsAReminderAndSchedulesARecording() {
        guide()
        val next = progs(102).first { it.start > now + 300 }
        ok(tile(next))
        click("\ud83d\udd14 Remind me")
        assertTrue(Reminders.has(102, next.start))
        assertTrue(next.start * 1000 in alarms())
        ok(tile(next)); waitText("\ud83d\udd14 Cancel reminder")
        click("\u25cf Record")
        val recs = { compose.waitForIdle(); runBlocking { app.db.rec().all().first() } }
        compose.waitUntil(30_000) { recs().isNotEmpty() }
        val r = recs().single()
        assertEquals(listOf(102, next.title, "SCHEDULED", next.start * 1000 - 120_000), listOf(r.streamId, r.title, r.status, r.startAt))
        assertTrue(r.startAt in alarms())
    }

    @Test fun aFinishedProgrammePlaysFromTheArchiveOnlyOnAnArchiveChannel() {
        // Yesterday's last programmes, ended whatever the time of day. The rows take the day's listing after the
        // day changes, so a tile replaced meanwhile is found again.
        guide(); click("\u25c0"); waitText("Yesterday")
        val (from, to) = GuideDay.window(-1, now)
        fun okOnLast(id: Int) = progs(id).last { it.start >= from && it.end <= to }.also { compose.waitUntil(30_000) { runCatching { ok(tile(it)) }.isSuccess } }
        val past = okOnLast(201)
        assertEquals(201, started(PlayerActivity::class.java).cur()?.streamId)
        val at = "/" + Catchup.formatUrlTime(past.start, ServerTime.zone(app.prefs.serverTz)) + "/201.ts"
        streamed(at)
        assertTrue(stub.streams.any { it.startsWith("/timeshift/") && it.endsWith(at) })
        okOnLast(102)
        assertEquals(102, started(PlayerActivity::class.java).cur()?.streamId)
        streamed("/live/demo/demo123/102.ts")
    }

    @Test fun guideSettingsUpdateAndClearTheGuideData() {
        signIn(); launch()
        click("Settings"); waitText("Select a section")
        compose.onAllNodes(hasText("TV Guide") and hasClickAction()).onLast().performClick()
        click("12 hours"); waitText("24 hours")
        assertEquals(1440, app.prefs.epgRefreshMin)
        click("Update guide now"); waitText("\u2022 5 channels")
        click("Clear guide data"); waitText("Cleared")
    }

    @Test fun segmentsFillTheWindowWithoutOverlaps() {
        val a = EpgEntry("A", "", 500, 1800); val b = EpgEntry("B", "", 1200, 5400); val c = EpgEntry("C", "", 9000, 12000)
        assertEquals(listOf(Seg(1000, 1800, a), Seg(1800, 5400, b), Seg(5400, 9000, null), Seg(9000, 10000, c)),
            segments(listOf(a, b, c), 1000, 10000))
        assertEquals(listOf(Seg(0, 3600, null), Seg(3600, 5000, null)), segments(listOf(EpgEntry("D", "", 6000, 7000)), 0, 5000))
    }

    @Test fun epgCacheReadsTheXmltvAndFallsBackToTheShortEpg() = runBlocking {
        signIn()
        EpgCache.clearAll(); EpgCache.ensureFull()
        assertTrue(app.prefs.epgStatus.endsWith("\u2022 5 channels"))
        // The XMLTV keeps the hours just past; the short EPG starts with the programme on now.
        assertTrue(EpgCache.get(101, "Harbour.News").any { it.end <= now - 3600 })
        assertEquals(List(12) { "Athletics Live" }, EpgCache.get(202, "").map { it.title })
        EpgCache.clearAll()
        assertTrue(EpgCache.get(101, "harbour.news").first().isNow())
    }
}
