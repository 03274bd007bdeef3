/*
 * Opens each Settings section through the UI and checks the preference or system state its rows
 * change, then covers PIN setup and checks, the settings lock, backup and restore, and changing
 * the login. Helpers open a section from the left list, click a row until it shows a value, type
 * PINs digit by digit, and answer the document picker by returning a result through MainActivity's
 * shadow. Tests that toast after a Room query first swap in an in-memory database whose queries
 * run inline, so the toast is raised on the main thread. Toasts are matched by prefix with a 30 s
 * wait.
 */
package com.ixvitix.tv

import android.app.Activity
import android.app.AlarmManager
import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    /** Opens a section from the left list (a tab of the shell may share its name). */
    private fun sec(label: String) {
        waitText(label)
        // performScrollTo is needed because lower sections may lie out of view in the left list.
        compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performScrollTo().performClick()
    }

    /** Clicks the row [label] and waits until it shows [value]. */
    private fun row(label: String, value: String) {
        click(label)
        // Passes only when one clickable node contains both label and value, so value must be what
        // a single click moves the row to.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(label, true) and hasText(value, true) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Types a PIN digit by digit, as a keypad does. */
    private fun pin(p: String) {
        // Waits for the PIN field; onNode below fails when more than one text field is showing.
        compose.waitUntil(30_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Each digit is a separate input, so the dialog sees the PIN grow one character at a time,
        // as it would from a keypad.
        p.forEach { compose.onNode(hasSetTextAction()).performTextInput("$it") }
    }

    /**
     * Only the latest toast is checked, so a matching toast followed by another one is missed.
     */
    private fun toast(t: String) = compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast()?.startsWith(t) == true }

    /** Room on the calling thread: the test's effect dispatcher resumes on the thread that finished the query, and only the main one can toast. */
    private fun inlineDb() { app.db = Room.inMemoryDatabaseBuilder(app, Db::class.java).allowMainThreadQueries()
        .setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build() }

    /** Answers the document picker the app opened last with [uri]. */
    private fun pick(sc: ActivityScenario<MainActivity>, uri: Uri) = sc.onActivity { a ->
        val s = shadowOf(a); compose.waitUntil(30_000) { s.peekNextStartedActivityForResult() != null }
        // Sends RESULT_OK with uri as data back for the pending request, as the picker would after
        // the user chooses a file.
        s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun eachSectionOpensAndARowChangesItsSetting() {
        signIn(); launch(); click("Settings")
        val p = app.prefs
        // Start screen moves to Last channel, which is stored as 0.
        sec("General"); row("Start screen", "Last channel"); assertEquals(0, p.startScreen)
        // The language choice goes through the platform LocaleManager, so the app's locales read
        // back as en.
        row("App language", "English"); assertEquals("en", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
        // Graphite is stored as shade 1.
        sec("Appearance"); row("Theme", "Graphite"); assertEquals(1, p.shade)
        row("Text size", "Large"); assertTrue(p.textLarge)
        val layout = mutableListOf<TextLayoutResult>()
        // Reads the laid-out text of the Theme label through the semantics action, searching the
        // unmerged tree so the text node itself is found.
        compose.onNode(hasText("Theme"), true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // Large text scales the 15 sp base by 1.15, giving about 17.25.
        assertEquals(15 * 1.15f, layout[0].layoutInput.style.fontSize.value, 0.01f)
        sec("TV Guide"); row("Past days in guide", "2"); assertEquals(2, p.pastDays)
        sec("Favorites"); row("Open Favorites group first", "On"); assertTrue(p.favStartGroup)
        sec("Channels"); row("Default channel sort", "Name"); assertEquals(1, p.defaultSort)
        sec("Playback"); row("Buffer", "Large"); assertEquals(2, p.buffer)
        sec("Remote control"); row("Channel up/down", "Inverted"); assertTrue(p.zapInvert)
        // 1 min before is stored as a lead of 1.
        sec("Recordings"); row("Remind me", "1 min before"); assertEquals(1, p.reminderLead)
        sec("Backup & restore"); waitText("Back up now")
        sec("Account"); waitText("Connections allowed: 2")
        // The About section shows the version name.
        sec("About"); waitText("1.1.0")
        // Crash reporting must stay off in this run.
        assertFalse(io.sentry.Sentry.isEnabled())
    }

    @Test fun clearMyListEmptiesIt() {
        // inlineDb runs first, so both the favourite written here and the screen's reads use the
        // same fresh database.
        signIn(); inlineDb(); runBlocking { app.db.fav().add(Favorite("movie", "5001", "The Long Road", null, "mp4")) }
        launch(); click("Settings"); sec("My list"); waitText("The Long Road")
        // Clearing the list shows the empty message.
        click("Clear My list"); waitText("My list is empty")
    }

    @Test fun aPinIsSetAndOnlyTheRightOneUnlocksAdultGroups() {
        // Until a PIN unlocks adult groups, the adult channel is missing from Live TV.
        signIn(); launch(); click("Live TV"); waitText("Harbour News"); gone("Late Lounge")
        click("Settings"); sec("Parental control"); click("Set PIN")
        // A new PIN is entered twice; once it is saved, the button reads Change PIN.
        pin("1234"); waitText("Enter the PIN again"); pin("1234"); waitText("Change PIN")
        assertEquals("1234", app.prefs.pin)
        // A wrong PIN toasts and the row stays Hidden, leaving parentalUnlocked false.
        click("Adult content"); pin("0000"); toast("Wrong PIN"); waitText("Hidden")
        assertFalse(app.parentalUnlocked)
        // The right PIN shows adult groups, and the channel appears in Live TV.
        click("Adult content"); pin("1234"); waitText("Showing")
        click("Live TV"); waitText("Late Lounge")
    }

    @Test fun pinDialogRulesChangeAndRemove() {
        app.prefs.pin = "1234"; signIn(); launch(); click("Settings"); sec("Parental control")
        // One digit followed by OK is refused with the length message.
        click("Change PIN"); pin("1"); click("OK"); waitText("PIN must be 4 digits")
        // The field is cleared, then a wrong current PIN closes the dialog with a toast.
        compose.onNode(hasSetTextAction()).performTextReplacement(""); pin("9999"); toast("Wrong PIN")
        // The current PIN must be given before a new one is asked for.
        click("Change PIN"); pin("1234"); waitText("Enter a new 4-digit PIN")
        // A mismatched confirmation starts entry again; a matching pair is saved.
        pin("5678"); pin("5679"); waitText("PINs didn't match"); pin("5678"); pin("5678"); toast("PIN saved")
        assertEquals("5678", app.prefs.pin)
        // Removal asks for the current PIN and clears it, so the button reads Set PIN again.
        click("Remove PIN"); pin("5678"); waitText("Set PIN"); assertNull(app.prefs.pin)
    }

    @Test fun requirePinGatesSettings() {
        app.prefs.pin = "1234"; signIn(); launch(); click("Settings"); sec("Parental control")
        row("Require PIN to change settings", "On"); assertTrue(app.prefs.pinForSettings)
        // settingsUnlocked is cleared so that reopening Settings has to ask for the PIN.
        app.settingsUnlocked = false; click("Home"); click("Settings")
        waitText("Enter PIN to open Settings"); pin("0000"); toast("Wrong PIN")
        // After the correct PIN, the sections list shows again.
        click("Unlock Settings with PIN"); pin("1234"); waitText("Parental control")
    }

    @Test fun aBackupInTheAppFolderRestoresIntoAClearedApp() {
        // Resume positions live in their own preference file, which is cleared below along with
        // the rest.
        val resume = app.getSharedPreferences("resume", Context.MODE_PRIVATE)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // PIN and shade are set before the backup; the PIN must not be written into it.
        signIn(); inlineDb(); app.prefs.pin = "1234"; app.prefs.shade = 2
        // Part of a movie watched, as the player saves it on leaving; a reminder for an hour on.
        Resume.save(PlayQueue.Item("The Long Road", app.client!!.movieUrl(5001, "mp4"), null, null, false), 65_000, 0)
        val at = System.currentTimeMillis() / 1000 + 3600; app.prefs.reminders = setOf("101\t$at\tHarbour News\tLater")
        runBlocking { app.db.fav().add(Favorite("live", "101", "Harbour News", null)) }
        launch(); click("Settings"); sec("Backup & restore"); click("Back up now"); toast("Backup saved")
        // The backup is written to the app's external files folder under a fixed name.
        val text = File(app.getExternalFilesDir(null), "mrtv-backup.json").readText()
        // Neither the login nor the PIN appears anywhere in the file's text.
        assertFalse(text.contains(stub.user) || text.contains(stub.pass) || text.contains("1234"))
        // A new empty database and reset preferences leave the app looking cleared; the PIN is
        // changed so the test can show that restore leaves it alone.
        inlineDb(); app.prefs.shade = 0; app.prefs.pin = "4321"; app.prefs.reminders = emptySet(); resume.edit().clear().apply()
        // The one saved item is the favourite.
        click("Restore from app folder"); toast("Restored (1 saved items)")
        assertEquals(listOf("101"), runBlocking { app.db.fav().snapshot() }.map { it.itemId })
        // Shade comes back from the backup, while the PIN stays 4321 and the stored login is
        // unchanged.
        assertEquals(2, app.prefs.shade); assertEquals("4321", app.prefs.pin); assertEquals(stub.user, app.prefs.user)
        // The restored reminder is armed at its time in milliseconds.
        assertEquals(listOf(at * 1000), alarms.scheduledAlarms.map { it.triggerAtTime })
        // Continue watching is back, plays the movie with the signed-in login and offers the position.
        click("Home"); waitText("Continue watching"); click("The Long Road")
        // The movie URL comes from the signed-in client; the saved 65_000 ms is offered as 1:05.
        assertEquals(app.client!!.movieUrl(5001, "mp4"), started(PlayerActivity::class.java).cur()?.url)
        waitText("Resume from 1:05")
    }

    @Test fun aBackupToAChosenFileRestores() {
        // The shadow resolver sends anything written to this URI into out, so the backup can be
        // fed back in for the restore.
        val uri = Uri.parse("content://docs/mrtv-backup.json"); val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        signIn(); inlineDb(); app.prefs.shade = 2
        // The app opens the document picker, and pick answers it with uri.
        val sc = launch(); click("Settings"); sec("Backup & restore"); click("Back up to a file"); pick(sc, uri); toast("Backup saved")
        // The bytes written by the backup become the content read from the same URI.
        app.prefs.shade = 0; shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        // 0 saved items, because no favourites were stored.
        click("Restore from a file"); pick(sc, uri); toast("Restored (0 saved items)")
        assertEquals(2, app.prefs.shade)
    }

    @Test fun changeLoginKeepsTheOldOnRefusalAndSwitchesOnSuccess() {
        signIn(); launch(); val old = app.client
        click("Settings"); sec("Account"); click("Change login")
        // Save with empty fields does nothing: no toast appears and the client stays the same.
        click("Save"); assertTrue(ShadowToast.shownToastCount() == 0 && app.client === old)
        compose.onNodeWithText("Username").performTextInput(stub.user)
        compose.onNodeWithText("Password").performTextInput("wrong")
        // A refused login shows a message and keeps both the old client and the stored password.
        click("Save"); waitText("your current login was kept")
        assertSame(old, app.client); assertEquals(stub.pass, app.prefs.pass)
        // Only the password is replaced; the username field still holds stub.user.
        compose.onNodeWithText("Password").performTextReplacement(stub.pass)
        // The test's effect dispatcher may resume off the main thread after the request, where "Login updated" can't toast: wait for the switch.
        click("Save"); compose.waitUntil(30_000) { app.client !== old }; assertEquals(stub.user, app.client?.username)
    }
}
