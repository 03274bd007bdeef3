/*
 * Drives recording, reminder, boot and Multiview flows through the Compose UI under Robolectric,
 * then checks the resulting Room rows, files on disk, alarms, notifications and started
 * activities. Helpers poll conditions while letting Compose settle, build the activity or
 * RecordService the app asked Robolectric to start, and replay later stop or delete commands to
 * that same service controller. Every activity built through open() is collected in opened and
 * torn down newest first after each test. Several tests depend on wall-clock time: they take the
 * next programme from the stub guide and sleep until one starts far enough ahead.
 */
package com.ixvitix.tv

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import com.ixvitix.stubs.StubServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** Recordings, reminders, start on boot and Multiview, driven as a user does. */
@OptIn(ExperimentalTestApi::class)
class RecTest : AppTest() {
    /**
     * Read through a getter, so each access fetches the shadow of the AlarmManager; tests peek,
     * fire and count scheduled alarms through it.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Blocks for the first emission of the recordings flow, giving a snapshot of the rows at that
     * moment; each call queries again, so polling loops see status and byte changes.
     */
    private fun recs() = runBlocking { app.db.rec().all().first() }

    /** Waits for [c], running the main looper meanwhile (coroutines on Dispatchers.Main need it). */
    private fun until(c: () -> Boolean) {
        // The deadline is thirty seconds from the call; once it passes, check throws
        // IllegalStateException with "timed out" and fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 30_000
        // A condition already true returns at once; otherwise each round sleeps 100 ms and waits
        // for Compose to go idle, so the condition is checked about ten times a second.
        while (!c()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(100); compose.waitForIdle() }
    }

    /** Opens the menu of row [t] with the remote's Menu key. */
    private fun menu(t: String) {
        waitText(t)
        // hasText with substring true matches any row containing t, but onNode needs exactly one
        // match, so a label shared by two clickables fails here; focus is requested first so the
        // Menu key reaches that row.
        compose.onNode(hasText(t, true) and hasClickAction()).requestFocus().performKeyInput { pressKey(Key.Menu) }
    }

    /** Clicks the row [t] of the activity opened last (Multiview's picker lies over Live TV). */
    private fun clickLast(t: String) { waitText(t); compose.onAllNodes(hasText(t, true) and hasClickAction()).onLast().performClick() }

    /** Settings > [sec]: clicks [row] until it reads [value]. */
    private fun setting(sec: String, row: String, value: String) {
        // onLast picks the left-list entry when the section name also labels something else, such
        // as the Recordings tab, and performScrollTo brings lower sections into view.
        click("Settings"); waitText(sec)
        compose.onAllNodes(hasText(sec) and hasClickAction()).onLast().performScrollTo().performClick()
        // Clicks once only: the wait passes when a single node contains both the row label and
        // value, so value must be what one click moves the row to, or the wait times out after 30
        // s.
        click(row); compose.waitUntil(30_000) { compose.onAllNodes(hasText(row, true) and hasText(value, true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Checks at once without waiting; callers poll it through until.
     */
    private fun shown(t: String) = compose.onAllNodes(hasText(t, true)).fetchSemanticsNodes().isNotEmpty()

    /** A remote key on [a]: pressed, or held when [long]. */
    private fun key(a: Activity, code: Int, long: Boolean = false) {
        // Sent straight to the activity instead of through a Compose node, so the key goes to
        // whatever holds focus in that window.
        compose.waitForIdle(); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // A second ACTION_DOWN with repeat count 1 is what a remote sends while a key is held; a
        // plain press sends only the first down.
        if (long) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); compose.waitForIdle()
    }

    /** The programme after now on channel [id], at least [leadMin] minutes away (waits for the next one if need be). */
    private fun next(id: Int, leadMin: Int = 0): StubServer.Programme {
        // The first programme whose start, in epoch seconds, is after now; the !! needs the stub
        // to know channel id, and first throws when no future programme is listed.
        val p = stub.programmes(stub.channel(id)!!).first { it.start > System.currentTimeMillis() / 1000 }
        // Keeps p only while its start minus leadMin minutes is still more than 20 s ahead.
        // Example: leadMin 1 and a start 600 s away give 600 - 60 - 20 = 520 s of slack, so p is
        // returned.
        if ((p.start - leadMin * 60 - 20) * 1000 > System.currentTimeMillis()) return p
        // Otherwise sleeps until one second past p's start, when p no longer counts as upcoming,
        // and tries again with the programme after it; each retry can block for up to one
        // programme's length.
        Thread.sleep(p.start * 1000 - System.currentTimeMillis() + 1000); return next(id, leadMin)
    }

    /** As started(), keeping the activity to close after the test (its players would keep the looper busy). */
    private fun <T : Activity> open(cls: Class<T>): T {
        // Polls because the app may start the activity from a coroutine after the click has
        // returned.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        // When the app started some other screen, the failure names that component instead of
        // building the wrong activity.
        check(i.component?.className == cls.name) { "started ${i.component}" }
        // Built from the very intent the app sent, so its extras arrive, and driven to resumed by
        // setup(); the controller is recorded for close().
        return Robolectric.buildActivity(cls, i).setup().also { opened += it }.get()
    }
    /**
     * Controllers of the activities built in the current test, in the order they were opened.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * Newest first, each one is paused, stopped and destroyed; runCatching keeps one that fails to
     * tear down from stopping the rest.
     */
    @After fun close() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    /** Starts the service the app asked for. */
    private fun service(): ServiceController<RecordService> {
        until { shadowOf(app).peekNextStartedService() != null }
        // The service is built from the intent the app sent and given startId 1; the controller is
        // returned so later commands reach the same instance.
        return Robolectric.buildService(RecordService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Hands the service the command (stop) the app sent it last. */
    private fun command(s: ServiceController<RecordService>) {
        until { shadowOf(app).peekNextStartedService() != null }
        // Replays the app's next service intent to the running instance with startId 2 instead of
        // building a new service, so a stop acts on the recording already in progress.
        s.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    @Test fun recordNowWritesTheStreamToAFileThatEndsDoneAndPlays() {
        // Internal storage is chosen first so the recording lands in the app's own files
        // directory, which the assertions below check.
        signIn(); launch(); setting("Recordings", "Recording storage", "Internal")
        // The settings screen shows the storage path once the choice applies.
        waitText(File(app.filesDir, "recordings").path)
        click("Live TV"); menu("Harbour News"); click("Record now")
        val svc = service()
        // Written bytes on the first row show the stream is being saved; 0 stands in while no row
        // exists yet.
        until { (recs().firstOrNull()?.bytes ?: 0) > 0 }
        // Stop makes the app send the service a command; Robolectric only records that intent, so
        // command() delivers it.
        click("Recordings"); click("Harbour News"); click("Stop"); command(svc)
        until { recs().first().status == "DONE" }
        val r = recs().first(); val f = File(r.path)
        assertEquals(File(app.filesDir, "recordings"), f.parentFile)
        // The row's byte count must equal the file's final size.
        assertEquals(f.length(), r.bytes)
        // The first 1000 bytes must follow the stub stream's pattern, where byte i is i mod 251,
        // so the file holds the stream exactly as sent, from its first byte.
        assertArrayEquals(ByteArray(1000) { (it % 251).toByte() }, f.readBytes().copyOf(1000))
        waitText("DONE")
        click("Harbour News"); click("Play")
        assertEquals(Uri.fromFile(f).toString(), open(PlayerActivity::class.java).cur()?.url)
    }

    @Test fun aStreamThatEndsIsReconnectedAfterAPauseNotAtOnce() {
        // The stub now ends each stream after 1000 bytes and starts an empty request log, so
        // reconnects can be counted.
        stub.streamBytes = 1000; stub.streams.clear()
        try {
            signIn(); launch(); click("Live TV"); menu("Harbour News"); click("Record now")
            val svc = service()
            until { (recs().firstOrNull()?.bytes ?: 0) > 0 }
            // For 1.5 s after the first bytes arrive there must still be just one request for the
            // stream; an immediate reconnect would add a second entry.
            Thread.sleep(1500)
            assertEquals(1, stub.streams.count { it.endsWith("/101.ts") })
            // The file holds the one short stream and nothing more.
            assertEquals(1000L, File(recs().first().path).length())
            // The service is destroyed directly, with no stop command, before the finally restores
            // the stub's usual 256 KiB stream length for other tests.
            svc.destroy()
        } finally { stub.streamBytes = 256 * 1024 }
    }

    @Test fun aScheduledRecordingStartsAtThePaddedStartAndDeleteTakesItsFile() {
        // With a 5 min pad, the alarm is expected five minutes before the programme starts.
        signIn(); launch(); setting("Recordings", "Start recording early", "5 min")
        click("Live TV"); menu("Harbour News")
        // t0 is taken before the click, so a trigger the app moved up to the current time falls
        // between t0 and the moment of the assertion.
        val p = next(101); val t0 = System.currentTimeMillis()
        click("Record: ${p.title}")
        until { alarms.peekNextScheduledAlarm() != null }
        // Example: a start of 1_000_000 s gives want = 1_000_000_000 - 300_000 = 999_700_000 ms.
        val a = alarms.peekNextScheduledAlarm()!!; val want = p.start * 1000 - 5 * 60_000
        // never before now: a programme starting within the pad starts at once
        assertTrue(a.triggerAtTime == want || want < t0 && a.triggerAtTime in t0..System.currentTimeMillis())
        // Until the alarm fires, the row exists with SCHEDULED status.
        assertEquals("SCHEDULED", recs().single().status)
        // Firing the alarm makes the app start RecordService, which service() then builds.
        alarms.fireAlarm(a)
        val svc = service()
        until { (recs().firstOrNull()?.bytes ?: 0) > 0 }
        val f = File(recs().first().path)
        // While bytes are being written, the row reads RECORDING.
        assertEquals("RECORDING", recs().first().status)
        // Delete sends the running service a command; the row is then removed and its file
        // deleted.
        click("Recordings"); click(p.title); click("Delete"); command(svc)
        until { recs().isEmpty() }
        // The path was read while the file existed, so this shows that Delete removed it from
        // disk.
        assertFalse(f.exists())
    }

    @Test fun aReminderPostsANotificationThatPlaysTheChannel() {
        // MainActivity is built directly, not launched, so its controller can later take the
        // notification's intent through newIntent; it joins opened for teardown.
        signIn(); val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
        setting("Recordings", "Remind me", "1 min before")
        // next(201, 1) waits until the programme on Goal Sports starts more than a minute and 20 s
        // from now, so the one-minute reminder still lies in the future.
        click("Live TV"); val p = next(201, 1); menu("Goal Sports"); click("Remind me")
        until { alarms.peekNextScheduledAlarm() != null }
        val a = alarms.peekNextScheduledAlarm()!!
        // Exactly one minute early: a start of 2_000_000 s gives 1_999_940_000 ms.
        assertEquals(p.start * 1000 - 60_000, a.triggerAtTime)
        alarms.fireAlarm(a); compose.waitForIdle()
        // single() fails unless exactly one notification was posted.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(p.title, n.extras.getString(Notification.EXTRA_TITLE))
        // A reminder that has fired is dropped from the saved set.
        assertTrue(app.prefs.reminders.isEmpty())
        // The PendingIntent's saved intent is delivered to the running MainActivity as a new
        // intent, as tapping the notification would do.
        main.newIntent(shadowOf(n.contentIntent).savedIntent)
        assertEquals(201, open(PlayerActivity::class.java).cur()?.streamId)
        // The stub must have served the channel's stream.
        streamed("/201.ts")
    }

    @Test fun bootReArmsRemindersAndOpensTheAppOnlyWhenSet() {
        signIn(); launch()
        // Entries are tab-separated: stream id, time in epoch seconds, channel name and a label.
        // One lies an hour ahead and one lies a minute in the past.
        val now = System.currentTimeMillis() / 1000; val later = "101\t${now + 3600}\tHarbour News\tLater"
        app.prefs.reminders = setOf(later, "102\t${now - 60}\tCity 24\tGone")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); compose.waitForIdle()
        // Only the future entry is armed again, at exactly its stored seconds times 1000.
        assertEquals(listOf((now + 3600) * 1000), alarms.scheduledAlarms.map { it.triggerAtTime })
        // The past entry is removed from preferences.
        assertEquals(setOf(later), app.prefs.reminders)
        // While auto start is off, boot starts no activity.
        assertNull(shadowOf(app).peekNextStartedActivity())
        setting("General", "Auto start on boot", "On")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); compose.waitForIdle()
        // Once the setting is on, the same broadcast starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun multiviewOpensTwoTilesRefusesAThirdAndBackPlaysTheFocusedOne() {
        // Adding the first channel starts MultiviewActivity over Live TV.
        signIn(); launch(); click("Live TV"); menu("Harbour News"); click("Add to Multiview")
        open(MultiviewActivity::class.java)
        // The second add also starts MultiviewActivity; that later instance is kept as mv and
        // driven below.
        menu("City 24"); click("Add to Multiview")
        val mv = open(MultiviewActivity::class.java)
        streamed("/102.ts")
        menu("Goal Sports"); click("Add to Multiview")
        // A third add is refused with a toast naming the limit, and Multiview.tiles keeps only the
        // first two streams.
        until { ShadowToast.getTextOfLatestToast() == "Your plan allows 2 streams at once" }
        assertEquals(listOf(101, 102), Multiview.tiles.map { it.streamId })
        // Pending starts are cleared so that open() below sees only the player started by Back.
        shadowOf(app).clearNextStartedActivities()
        // Robolectric lays the window out after the tile's focus request, so its first focus lands on tile 0
        key(mv, KeyEvent.KEYCODE_DPAD_RIGHT); key(mv, KeyEvent.KEYCODE_BACK)
        // Right moves focus from tile 0 to tile 1, stream 102, and Back plays that tile full
        // screen.
        assertEquals(102, open(PlayerActivity::class.java).cur()?.streamId)
        // Multiview finishes and its shared tile list is emptied.
        assertTrue(mv.isFinishing && Multiview.tiles.isEmpty())
    }

    @Test fun multiviewKeysZoomPickReplaceAndRemove() {
        signIn(); launch(); click("Live TV"); menu("Harbour News"); click("Add to Multiview")
        val mv = open(MultiviewActivity::class.java)
        // Centre on the slot right of the single tile opens the channel picker; clickLast takes
        // the picker's City 24 row over Live TV's.
        key(mv, KeyEvent.KEYCODE_DPAD_RIGHT); key(mv, KeyEvent.KEYCODE_DPAD_CENTER)
        clickLast("City 24")
        // Centre zooms the focused tile and hides the hint; Back returns to the grid and shows the
        // hint again.
        key(mv, KeyEvent.KEYCODE_DPAD_CENTER); until { !shown("OK full screen") }
        key(mv, KeyEvent.KEYCODE_BACK); until { shown("OK full screen") }
        // Menu on the focused City 24 tile replaces its channel, so stream 102 gives way to 201 in
        // the same position.
        key(mv, KeyEvent.KEYCODE_MENU); click("Replace channel"); clickLast("Goal Sports")
        assertEquals(listOf(101, 201), Multiview.tiles.map { it.streamId })
        streamed("/201.ts")
        // Left moves to tile 0 and a held centre opens its menu; Remove drops 101 and must close
        // that menu as well.
        key(mv, KeyEvent.KEYCODE_DPAD_LEFT); key(mv, KeyEvent.KEYCODE_DPAD_CENTER, long = true); click("Remove from Multiview")
        assertEquals(listOf(201), Multiview.tiles.map { it.streamId }); assertFalse("menu still open", shown("Watch full screen"))
        // Removing the last tile finishes Multiview.
        key(mv, KeyEvent.KEYCODE_MENU); click("Remove from Multiview")
        assertTrue(mv.isFinishing && Multiview.tiles.isEmpty())
    }

    @Test fun cancellingAReminderOrAScheduledRecordingDropsItsAlarmAndNoClientFails() {
        // A lead of 3 minutes keeps the programme at least 3 min 20 s away, so both alarms are
        // still ahead when they are set.
        signIn(); launch(); click("Live TV"); val p = next(101, 3)
        // The record entry is found by its "Record: " prefix, without naming the title.
        menu("Harbour News"); click("Record: ")
        menu("Harbour News"); click("Remind me")
        // One alarm for the recording and one for the reminder.
        until { alarms.scheduledAlarms.size == 2 }
        // The alarm that triggers before the programme start is taken as the recording's; its
        // intent is kept to start the service by hand after that alarm is cancelled.
        val rec = shadowOf(alarms.scheduledAlarms.first { it.triggerAtTime < p.start * 1000 }.operation).savedIntent
        menu("Harbour News"); click("Cancel reminder")
        // Cancelling the reminder leaves only the recording's alarm and empties the saved set.
        assertEquals(1, alarms.scheduledAlarms.size); assertTrue(app.prefs.reminders.isEmpty())
        click("Recordings"); click(p.title); click("Stop")
        // Stop on a recording that has not started marks it CANCELLED instead of deleting the row.
        until { recs().single().status == "CANCELLED" }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // With no signed-in client, the service has no source to record from.
        app.client = null
        // The kept intent starts the service anyway, as a late alarm would, and the row must end
        // as FAILED.
        Robolectric.buildService(RecordService::class.java, rec).create().startCommand(0, 1)
        until { recs().single().status == "FAILED" }
    }
}
