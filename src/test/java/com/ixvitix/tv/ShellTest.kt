/*
 * Checks the app shell end to end against the stub server: sign-in, each tab's first content, a
 * watch intent, banners, sign-out, continue watching, the start-screen choice and the expiry
 * nudge. Each test signs in or types credentials, launches MainActivity and waits for visible
 * text. A started player is fetched with started() and its stream request checked with streamed().
 */
package com.ixvitix.tv

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import com.ixvitix.core.Credentials
import com.ixvitix.core.XtreamClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShellTest : AppTest() {
    @Test fun signInRefusesAWrongPasswordThenSignsIn() {
        launch()
        waitText("Sign in")
        compose.onNodeWithText("Username").performTextInput(stub.user)
        compose.onNodeWithText("Password").performTextInput("wrong")
        click("Sign in")
        // A wrong password shows the error and leaves no client.
        waitText("Invalid username or password")
        assertNull(app.client)
        compose.onNodeWithText("Password").performTextReplacement(stub.pass)
        click("Sign in")
        // Home's My list shows once signed in, and the user name is stored.
        waitText("My list")
        assertEquals(stub.user, app.prefs.user)
    }

    @Test fun everySectionOpens() {
        signIn(); launch()
        // Each tab is paired with text that only its screen shows once loaded.
        for ((tab, shows) in listOf("Live TV" to "Harbour News", "TV Guide" to "Today", "Movies" to "The Long Road",
                "Series" to "Dockside Detectives", "Search" to "Search channels", "Recordings" to "No recordings yet",
                "Settings" to "Select a section", "Home" to "My list")) {
            click(tab); waitText(shows)
        }
    }

    @Test fun aWatchIntentPlaysTheChannel() {
        // The watch extra names a stream id, and the app starts the player on it.
        signIn(); launch(Intent().putExtra("watch", 201))
        val player = started(PlayerActivity::class.java)
        assertEquals(201, player.cur()?.streamId)
        streamed("/201.ts")
    }

    @Test fun theStatusBannerShowsAndDismisses() {
        signIn(); launch()
        waitText("Planned maintenance")
        // The close control dismisses the banner.
        click("\u2715")
        gone("Planned maintenance")
    }

    @Test fun signOutReturnsToTheFormAndDropsThisRunsUnlocks() {
        signIn(); app.prefs.pin = "1234"; app.prefs.pinForSettings = true
        // Both unlocks are set as if granted earlier in this run; sign-out must drop them.
        app.parentalUnlocked = true; app.settingsUnlocked = true
        launch()
        click("Live TV"); waitText("Late Lounge")
        click("Settings"); click("Account"); click("Sign out")
        waitText("Sign out of MR TV?")
        // The dialog's confirm button has the same label as the Account row; onLast clicks the
        // dialog's.
        compose.onAllNodes(hasText("Sign out") and hasClickAction()).onLast().performClick()
        waitText("Sign in to MR TV")
        assertNull(app.prefs.user)
        compose.onNodeWithText("Username").performTextInput(stub.user)
        compose.onNodeWithText("Password").performTextInput(stub.pass)
        click("Sign in")
        // After signing in again, the adult channel is hidden and Settings asks for the PIN.
        click("Live TV"); waitText("Harbour News"); gone("Late Lounge")
        click("Settings"); waitText("Enter PIN to open Settings")
    }

    @Test fun continueWatchingPlaysAndRemoves() {
        // Resume keys its entries by this URL.
        val url = "${stub.url}/movie/demo/demo123/5001.mp4"
        // 120 s is saved for the movie.
        signIn(); Resume.save(PlayQueue.Item("The Long Road", url, null, null, false), 120_000, 0)
        launch(); waitText("Continue watching")
        click("The Long Road")
        assertEquals(url, started(PlayerActivity::class.java).cur()?.url)
        // The last close control belongs to the Continue watching entry; removing it also deletes
        // the saved position.
        compose.onAllNodes(hasText("\u2715") and hasClickAction()).onLast().performClick()
        gone("Continue watching")
        assertNull(Resume.get(url))
    }

    @Test fun lastChannelChosenWhileTheChannelsLoadPlaysAtTheNextLaunch() {
        // startScreen starts at 2, so the first launch must not start a player.
        signIn(); app.prefs.lastChannel = 201; app.prefs.startScreen = 2
        // The user picks Last channel while the shell's first load of the channels runs.
        val http = XtreamClient.defaultHttp.newBuilder().addInterceptor { c ->
            if (c.request().url.queryParameter("action") == "get_live_streams") app.prefs.startScreen = 0
            // The setting changes just before the live-streams request is sent, and the request
            // still goes ahead unchanged.
            c.proceed(c.request())
        }.build()
        // The client is replaced before launch so the shell's channel load passes through the
        // interceptor.
        app.client = XtreamClient("http://line.iptv.example", Credentials(stub.user, stub.pass), http)
        val first = launch()
        // Waits for the channel list and Home; this launch starts no player.
        compose.waitUntil(30_000) { app.liveAll != null }; waitText("My list")
        assertNull(shadowOf(app).peekNextStartedActivity())
        // The second launch reads startScreen 0 and plays the last channel, 201.
        first.close(); launch()
        assertEquals(201, started(PlayerActivity::class.java).cur()?.streamId)
    }

    @Test fun anEndingAccountIsNudgedOnceADay() {
        // The stub reports the account ending in 3 days; the finally sets it back to 30 for other
        // tests.
        stub.expiresInDays = 3
        try {
            signIn(); val first = launch()
            // Later dismisses the nudge.
            waitText("Your subscription ends on"); click("Later"); gone("Your subscription ends")
            // maxConn is zeroed, so its refill shows that account info was fetched again on the
            // next launch.
            first.close(); app.prefs.maxConn = 0
            launch(); waitText("My list"); compose.waitUntil(30_000) { app.prefs.maxConn > 0 }; compose.waitForIdle()
            // The nudge is not shown again the same day.
            assertTrue(compose.onAllNodesWithText("Your subscription ends", substring = true).fetchSemanticsNodes().isEmpty())
        } finally { stub.expiresInDays = 30 }
    }

    @Test fun theAdBannerShowsItsQrCodeOnTv() {
        // layout 1 selects the TV layout.
        signIn(); app.prefs.layout = 1; launch(); click("Live TV"); waitText("Harbour News")
        // The banner is the one clickable without text (an image).
        val ad = compose.onAllNodes(hasClickAction() and !hasText("", substring = true))
        // Polls until the banner has been composed.
        compose.waitUntil(30_000) { ad.fetchSemanticsNodes().isNotEmpty() }
        ad.onLast().performClick()
        // The dialog also shows the offer link as text.
        waitText("SCAN TO OPEN"); waitText("https://tvapp.example/offer")
    }
}
