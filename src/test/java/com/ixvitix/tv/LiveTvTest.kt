package com.ixvitix.tv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import com.ixvitix.core.Category
import com.ixvitix.core.LiveStream
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class LiveTvTest : AppTest() {
    private fun row(t: String) = compose.onNode(hasText(t) and hasClickAction())
    private fun tap(t: String) { compose.waitUntil(30_000) { compose.onAllNodes(hasText(t) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }; row(t).performClick() }
    private fun y(t: String) = row(t).fetchSemanticsNode().positionInRoot.y
    /** Focuses the row and presses Menu, or holds OK. */
    private fun menu(t: String, held: Boolean = false) {
        waitText(t); row(t).performSemanticsAction(SemanticsActions.RequestFocus)
        row(t).performKeyInput { if (held) { keyDown(Key.DirectionCenter); advanceEventTime(700); keyUp(Key.DirectionCenter) } else pressKey(Key.Menu) }
    }
    private fun absent(t: String) = assertTrue(compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty())

    @Test fun theListSwitchesGroupsSortsShowsTheGridAndPlaysAChannel() {
        signIn(); launch()
        click("Live TV"); waitText("Kiddo")
        absent("Late Lounge")
        tap("\u2261"); waitText("Categories"); absent("Adult XXX")
        tap("News"); gone("Kiddo")
        assertTrue(y("Harbour News") < y("City 24"))
        tap("Sort: Number"); waitText("Sort: Name")
        assertTrue(y("City 24") < y("Harbour News"))
        val now = System.currentTimeMillis() / 1000
        val onNow = stub.programmes(stub.channel(102)!!).first { it.end > now + 60 }.title
        tap("Guide")
        compose.waitUntil(30_000) { compose.onAllNodesWithText(onNow).fetchSemanticsNodes().isNotEmpty() }
        tap("List"); tap("Harbour News")
        val player = started(PlayerActivity::class.java)
        assertEquals(101, player.cur()?.streamId)
        assertEquals(listOf(102, 101), PlayQueue.items.map { it.streamId })
        assertEquals(101, app.prefs.lastChannel)
        streamed("/101.ts")
    }

    @Test fun theChannelMenuAddsAFavouriteAndHidesTheChannel() {
        signIn(); app.prefs.layout = 1; launch()
        click("Live TV")
        menu("City 24", held = true); tap("\u2606 Add to Favorites")
        tap("Favorites"); gone("Harbour News"); waitText("\u2605")
        menu("City 24"); tap("Hide channel")
        waitText("No favorites yet")
        tap("All channels"); waitText("Harbour News"); absent("City 24")
        assertEquals(setOf("102"), app.prefs.hiddenCh)
    }

    @Test fun groupsAndChannelsFollowTheUsersSettings() {
        signIn()
        val p = app.prefs
        fun ch(id: Int, name: String, num: Int, cat: String) = LiveStream(id, name, null, cat, null, num, false)
        val all = listOf(ch(1, "Zed", 3, "1"), ch(2, "Alpha", 0, "1"), ch(3, "Mid", 1, "2"), ch(4, "Late", 5, "9"), ch(5, "Hid", 2, "1"))
        val cats = listOf(Category("1", "News"), Category("2", "Sports"), Category("3", "Kids"), Category("9", "Adult XXX"))
        p.hidden = setOf("live:3"); p.setGroupOrder("live", listOf("2")); p.hiddenCh = setOf("5")
        val shown = app.visibleCats(cats, "live")
        assertEquals(listOf("2", "1"), shown.map { it.id })
        fun ids(cat: String, fav: List<String> = emptyList()) = channelsOf(cat, all, fav, shown).map { it.id }
        assertEquals(listOf(3, 1, 2), ids("__all"))
        p.setSortFor("1", 1)
        assertEquals(listOf(2, 1), ids("1"))
        p.favOrder = listOf("live:3")
        assertEquals(listOf(3, 1), ids("__fav", listOf("1", "3", "5")))
        p.recent = listOf(2, 99, 3)
        assertEquals(listOf(2, 3), ids("__recent"))
        app.parentalUnlocked = true
        assertEquals(listOf(3, 1, 4, 2), channelsOf("__all", all, emptyList(), app.visibleCats(cats, "live")).map { it.id })
        p.favFirst = false
        assertEquals(listOf("__recent", "__all", "2", "1", "9", "__fav"), liveGroups(app.visibleCats(cats, "live")).map { it.id })
    }

    @Test fun aShortEpgLoadCancelledInFlightLeavesNothingCached() = runBlocking {
        signIn(); EpgCache.clear()
        // Track and Field has no XMLTV id: its row loads the short EPG, and scrolling it away cancels the load.
        launch(start = CoroutineStart.UNDISPATCHED) { EpgCache.get(202, null) }.cancelAndJoin()
        assertTrue(EpgCache.get(202, null).isNotEmpty())
    }
}
