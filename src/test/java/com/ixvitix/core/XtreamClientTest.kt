/*
 * Runs XtreamClient against a StubServer started once for the class, and restores the
 * "mrtv.server" property afterwards. The sign-in test builds a client while the property points at
 * a throwaway server, then resets the property; that client still talks to the throwaway server,
 * so the address is read when the client is built. get fetches a URL directly with the shared HTTP
 * client.
 */
package com.ixvitix.core

import com.ixvitix.stubs.StubServer
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import com.android.org.kxml2.io.KXmlParser

/** XtreamClient against the stub panel. */
class XtreamClientTest {
    companion object {
        private val before: String? = System.getProperty("mrtv.server")
        lateinit var stub: StubServer
        @JvmStatic @BeforeClass fun up() { stub = StubServer().start().apply { streamBytes = 1 } }
        // The app tests run their own stub in this JVM; give the setting back to them.
        @JvmStatic @AfterClass fun down() { if (before == null) System.clearProperty("mrtv.server") else System.setProperty("mrtv.server", before) }
    }

    private fun client(pass: String = stub.pass) = XtreamClient("http://line.iptv.example", Credentials(stub.user, pass))
    private fun get(url: String) = XtreamClient.defaultHttp.newCall(Request.Builder().url(url).build()).execute()

    @Test fun signInTakesTheRightPasswordAndRefusesTheWrongOneOrNonsense() = runBlocking<Unit> {
        val a = client().authenticate()
        // expDate is taken from the answer itself and checked on the next line to be more than 29
        // days ahead.
        assertEquals(AccountInfo("demo", "Active", a.expDate, 2, 0, "Europe/London"), a)
        assertTrue(a.expDate!! > System.currentTimeMillis() / 1000 + 29 * 86400)
        assertEquals("Invalid username or password", assertThrows(XtreamException::class.java) { runBlocking { client("wrong").authenticate() } }.message)

        val junk = MockWebServer().apply { start() }
        // Three queued answers, HTML, a 500 and a JSON array, are used up in order by the three
        // sign-in attempts below, and each one must throw.
        for (answer in listOf(MockResponse().setBody("<html>"), MockResponse().setResponseCode(500), MockResponse().setBody("[]")))
            junk.enqueue(answer)
        System.setProperty("mrtv.server", junk.url("/").toString())
        val c = client()
        System.setProperty("mrtv.server", stub.url)
        repeat(3) { assertThrows(XtreamException::class.java) { runBlocking { c.authenticate() } } }
        junk.shutdown()
    }

    @Test fun listsSeriesAndEpgAreReadFromTheAnswers() = runBlocking<Unit> {
        val c = client()
        // The adult category is listed too, so these lists are not filtered.
        assertEquals(listOf("News", "Sports", "Kids", "Adult XXX"), c.liveCategories().map { it.name })
        assertEquals(listOf("10", "11"), c.vodCategories().map { it.id })
        assertEquals(listOf("Crime", "Family"), c.seriesCategories().map { it.name })
        val live = c.liveStreams()
        assertEquals(listOf(101, 102, 201, 202, 301, 901), live.map { it.id })
        // The logo is an absolute URL on the stub, and archive is on for 3 days.
        assertEquals(LiveStream(101, "Harbour News", "${stub.url}/logos/101.png", "1", "harbour.news", 1, true, 3), live[0])
        // The fourth channel has no EPG id, no archive and 0 archive days.
        assertEquals(listOf(null, false, 0), live[3].let { listOf(it.epgChannelId, it.tvArchive, it.archiveDays) })
        assertEquals(VodStream(5002, "Quiet Harbour", "${stub.url}/covers/5002.jpg", "10", "6.1", "mkv"), c.vodStreams()[1])
        assertEquals(Series(701, "Sunday Kitchen", "${stub.url}/covers/701.jpg", "21", "A family cooks on Sundays.", "7"), c.series()[1])
        val info = c.seriesInfo(700)
        assertEquals(listOf("1 1 Pilot", "1 2 The Crane", "1 3 Low Tide", "2 1 New Berth", "2 2 Fog"), info.episodes.map { "${it.season} ${it.num} ${it.title}" })
        assertEquals(Episode(StubServer.episodeId(700, 2, 2), 2, 2, "Fog", "mp4"), info.episodes.last())
        // An unknown series throws, while an unknown channel's EPG below comes back empty.
        assertThrows(XtreamException::class.java) { runBlocking { c.seriesInfo(999) } }

        val now = System.currentTimeMillis() / 1000
        val shows = stub.programmes(stub.channel(101)!!, now).map { EpgEntry(it.title, it.description, it.start, it.end) }
        // The short EPG gives the next three programmes that have not yet ended.
        assertEquals(shows.filter { it.end > now }.take(3), c.shortEpg(101, 3))
        assertEquals(shows, c.fullEpg(101))
        assertEquals(emptyList<EpgEntry>(), c.shortEpg(999, 3))
    }

    @Test fun streamAndGuideAddressesAreTheServersPaths() = runBlocking<Unit> {
        val c = client()
        val now = System.currentTimeMillis() / 1000
        val london = TimeZone.getTimeZone("Europe/London")
        for (url in listOf(c.liveUrl(101, "ts"), c.movieUrl(5002, "mkv"), c.episodeUrl(70011, "mp4"), c.catchupUrl(101, now - 3600, 65, london)))
            get(url).use { assertEquals(url, 200, it.code) }
        // stub.streams records the paths in request order. The catch-up path holds the duration
        // and the start formatted in the server zone.
        assertEquals(listOf("/live/demo/demo123/101.ts", "/movie/demo/demo123/5002.mkv", "/series/demo/demo123/70011.mp4",
            "/timeshift/demo/demo123/65/${Catchup.formatUrlTime(now - 3600, london)}/101.ts"), stub.streams)
        val guide = get(c.xmltvUrl).use { XmltvParser.parse(it.body!!.byteStream(), KXmlParser(), now - 3600, now + 3600) }
        assertEquals(setOf("harbour.news", "city24", "goal.sports", "kiddo", "late.lounge"), guide.keys)
        // Exactly one programme on the channel is airing now.
        assertEquals("Harbour News: 4 shows", guide["harbour.news"]!!.single { it.isNow(now) }.description)
    }
}
