/*
 * Drives the movie, series, search, favourites and My list screens through clicks, touch
 * long-presses and Menu key presses, and checks the player started, the play queue and the My list
 * rows in Room. A @Before swaps in an in-memory database whose queries and transactions run on the
 * calling thread, so each test starts with no saved items. menuKey sends a Menu down and up to a
 * focused tile, and myList reads back the names of the non-channel favourites.
 */
package com.ixvitix.tv

import android.view.KeyEvent as NativeKey
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.requestFocus
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Movies, Series, Search, Favourites and My list, driven by clicks and the remote's Menu key. */
class VodTest : AppTest() {
    /** Room answers on the calling thread, so a toast after a query is shown on the main thread as in the app. */
    @Before fun mainThreadDb() {
        app.db = Room.inMemoryDatabaseBuilder(app, Db::class.java).allowMainThreadQueries()
            .setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build()
    }

    /** The remote's Menu key on the tile showing [t]: its long action. */
    private fun menuKey(t: String) {
        waitText(t)
        // onNode needs exactly one clickable node that contains t.
        val n = compose.onNode(hasText(t, substring = true) and hasClickAction())
        n.requestFocus()
        // Down and up are wrapped as Compose key events and sent to the focused node, so the
        // tile's key handler sees a full press.
        for (a in listOf(NativeKey.ACTION_DOWN, NativeKey.ACTION_UP)) n.performKeyPress(KeyEvent(NativeKey(a, NativeKey.KEYCODE_MENU)))
        compose.waitForIdle()
    }

    /**
     * Replaces the whole query each time instead of appending to it.
     */
    private fun search(q: String) = compose.onNodeWithText("Search channels, movies and series").performTextReplacement(q)
    /**
     * Entries of type live are channel favourites; all the others form My list.
     */
    private fun myList() = runBlocking { app.db.fav().snapshot() }.filter { it.type != "live" }.map { it.name }

    @Test fun aMovieCategoryShowsItsPostersAndAClickPlaysTheMovie() {
        signIn(); launch()
        click("Movies")
        // The category label carries its item count, and the poster shows a rating.
        waitText("Drama  (2)"); waitText("The Long Road"); waitText("★ 6.1")
        // The category control opens the list; choosing Comedy shows only its posters.
        click("\u2261"); click("Comedy")
        waitText("Laugh Lines"); gone("Quiet Harbour")
        click("\u2261"); click("Drama")
        click("Quiet Harbour")
        // Clicking a poster starts the player with the movie's title, and the stub then sees the
        // .mkv request.
        assertEquals("Quiet Harbour", started(PlayerActivity::class.java).cur()?.title)
        streamed("/5002.mkv")
    }

    @Test fun aSeriesShowsItsEpisodesAndOnePlaysWithTheOthersQueued() {
        signIn(); launch()
        click("Series"); waitText("\u2605 8.2"); click("Dockside Detectives")
        // Season 1's episodes are listed by number and title.
        waitText("1. Pilot"); waitText("3. Low Tide")
        click("Season 2"); waitText("2. Fog")
        click("1. New Berth")
        val p = started(PlayerActivity::class.java)
        assertEquals("Dockside Detectives S2 E1 New Berth", p.cur()?.title)
        // The queue holds every episode of both seasons in order, and playback starts at the
        // clicked S2 E1.
        assertEquals(listOf("S1 E1 Pilot", "S1 E2 The Crane", "S1 E3 Low Tide", "S2 E1 New Berth", "S2 E2 Fog"),
            PlayQueue.items.map { it.title.substringAfter("Detectives ") })
        streamed("/70021.mp4")
    }

    @Test fun aSearchFindsChannelsMoviesAndSeriesByPartOfTheName() {
        signIn(); launch()
        click("Search")
        // Mixed case still matches.
        search("hARBOUR")
        // Results are grouped by kind, each with its count.
        waitText("TV channels (1)"); waitText("Harbour News"); waitText("Movies (1)"); waitText("Quiet Harbour")
        search("dockside")
        waitText("Series (1)")
        click("Dockside Detectives")
        waitText("1. Pilot")
    }

    @Test fun aLongPressPutsAMovieInMyListShownOnHomeAndInSettingsWhereItMovesAndGoes() {
        signIn(); launch()
        click("Movies")
        // The two presses add two different movies; the toast checked comes from the second.
        menuKey("The Long Road"); menuKey("Quiet Harbour")
        assertEquals("Added to My list", ShadowToast.getTextOfLatestToast())
        // Added posters carry a marker.
        waitText("\u2665")
        click("Home")
        waitText("Quiet Harbour")
        click("Settings"); click("My list"); waitText("Quiet Harbour")
        // The first move control moves the top entry down, so the stored order puts 5002 first.
        compose.onAllNodes(hasText("\u25BC") and hasClickAction())[0].performClick()
        assertEquals(listOf("movie:5002", "movie:5001"), app.prefs.myOrder)
        // The third remove control belongs to The Long Road's row, and its favourite is deleted
        // from Room.
        compose.onAllNodes(hasText("\u2715") and hasClickAction())[2].performClick()
        gone("The Long Road")
        assertEquals(listOf("Quiet Harbour"), myList())
    }

    @Test fun aTouchLongPressOnAPhoneAddsToMyListAndOpensTheChannelMenu() {
        signIn(); launch()
        // A touch long-click instead of the Menu key, as on a phone.
        fun longPress(t: String) { waitText(t); compose.onNode(hasText(t) and hasClickAction()).performTouchInput { longClick() }; compose.waitForIdle() }
        click("Movies"); longPress("The Long Road")
        assertEquals("Added to My list", ShadowToast.getTextOfLatestToast()); waitText("\u2665")
        assertEquals(listOf("The Long Road"), myList())
        // On a channel, the same gesture opens its menu instead of adding it to My list.
        click("Live TV"); longPress("Harbour News"); waitText("Hide channel")
        // Only the earlier toast was shown and no player started.
        assertTrue(ShadowToast.shownToastCount() == 1 && shadowOf(app).peekNextStartedActivity() == null)
    }

    @Test fun myListTogglesOpensAndClearsWhileChannelFavouritesStay() {
        signIn(); launch()
        click("Search"); search("harbour news")
        // The channel goes to Favorites, not to My list.
        menuKey("Harbour News"); click("Add to Favorites")
        click("Series"); menuKey("Dockside Detectives")
        // A second press on the same movie removes it.
        click("Movies"); menuKey("The Long Road"); menuKey("The Long Road")
        assertEquals("Removed", ShadowToast.getTextOfLatestToast())
        menuKey("Quiet Harbour")
        click("Home")
        waitText("Harbour News"); waitText("Quiet Harbour")
        // A series on Home opens its episodes, both the first time and after returning Home.
        click("Dockside Detectives"); waitText("1. Pilot")
        click("Home"); click("Dockside Detectives"); waitText("1. Pilot")
        // Clearing My list keeps the channel favourite under Favorites.
        click("Settings"); click("My list"); click("Clear My list")
        gone("Quiet Harbour")
        assertEquals(emptyList<String>(), myList())
        click("Favorites"); waitText("Harbour News")
    }

    @Test fun searchNormalisesNamesAndSkipsLockedGroups() {
        // With movie:11 hidden, a search for laugh finds nothing.
        app.prefs.hidden = setOf("movie:11")
        signIn(); launch()
        click("Search")
        search("laugh")
        waitText("Nothing found for")
        // The adult channel is left out while no PIN unlock exists.
        search("late lounge")
        waitText("Nothing found for")
        // Surrounding spaces, case, the hyphen and punctuation are ignored when matching Goal
        // Sports.
        search("  GOAL-sports!")
        click("Goal Sports")
        assertEquals(201, started(PlayerActivity::class.java).cur()?.streamId)
        streamed("/201.ts")
    }

    @Test fun theTvLayoutListsTheVisibleCategoriesBesideThePosters() {
        // TV layout, with series:20 hidden.
        app.prefs.layout = 1; app.prefs.hidden = setOf("series:20")
        signIn(); launch()
        click("Movies"); waitText("The Long Road")
        click("Comedy"); waitText("Laugh Lines"); gone("The Long Road")
        // The hidden series category is not listed.
        click("Series"); waitText("Sunday Kitchen"); gone("Crime")
    }
}
