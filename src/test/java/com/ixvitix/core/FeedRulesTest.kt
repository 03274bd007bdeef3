/*
 * Checks the parsing and visibility of the status feed, the ad feed's selection rules and the
 * removal of credentials from text. jan2 is the shared reference instant.
 */
package com.ixvitix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The status and ad feeds, and scrubbing credentials out of text. */
class FeedRulesTest {
    private val jan2 = 1_767_348_000_000L // 2026-01-02T10:00:00Z

    @Test fun statusIsReadAndShownUntilItExpiresOrIsDismissed() {
        val st = ServerStatus.parse("""{"id":" m1 ","level":"OUTAGE","title":"Down","until":"2026-01-02T11:00:00+01:00","link":"https://x.example"}""")!!
        // The id is trimmed and the level lowercased. The "until" time 11:00 at +01:00 is 10:00Z,
        // which is jan2.
        assertEquals(ServerStatus("m1", "outage", "Down", "", jan2, "https://x.example"), st)
        assertTrue(st.isOutage)
        val plain = ServerStatus.parse("""{"id":1,"level":"odd","message":"Hi","until":" ","link":"http://x.example","title":null}""")!!
        // A numeric id becomes "1", an unknown level becomes "info", a blank until becomes null
        // and a null title becomes "". The http link is dropped, while the https one above is
        // kept.
        assertEquals(ServerStatus("1", "info", "", "Hi", null, null), plain)
        // Each of these gives null: non-objects, text that is not JSON, a missing id, a blank
        // title with no message and an unreadable until.
        for (bad in listOf(null, "", "[]", "nope", """{"title":"t"}""", """{"id":"x","title":" "}""", """{"id":"x","title":"t","until":"soon"}"""))
            assertNull(bad, ServerStatus.parse(bad))
        // The expiry is exclusive. A dismissed id hides the status at any time, and a status with
        // no until never expires.
        assertEquals(st, ServerStatus.visible(st, jan2 - 1, emptySet()))
        assertNull(ServerStatus.visible(st, jan2, emptySet()))
        assertNull(ServerStatus.visible(st, 0, setOf("m1")))
        assertEquals(plain, ServerStatus.visible(plain, Long.MAX_VALUE, setOf("m1")))
        // A time with no offset is read as UTC, and a date alone means midnight UTC.
        assertEquals(jan2, Iso8601.parse("2026-01-02T10:00"))
        assertEquals(jan2 - 10 * 3600_000, Iso8601.parse("2026-01-02"))
    }

    @Test fun scrubRedactsCredentialsAndStreamPaths() {
        // Userinfo is dropped and everything after /live/ is redacted.
        assertEquals("GET http://h:80/live/[redacted] failed", Scrub.text("GET http://demo:pw@h:80/live/demo/demo123/101.ts failed"))
        // The path match ignores case, and the query and the following text are kept.
        assertEquals("at /TIMESHIFT/[redacted]?x=1 'y'", Scrub.text("at /TIMESHIFT/demo/pw/60/2026-01-01:10-00/101.ts?x=1 'y'"))
        assertEquals("http://h/player_api.php?[redacted] ok", Scrub.text("http://h/player_api.php?username=demo&password=pw&action=x ok"))
        // Only the values of credential parameters are hidden, and key names match without case.
        assertEquals("u?token=[redacted]&x=1&Pass=[redacted]", Scrub.text("u?token=abc&x=1&Pass=p"))
        assertNull(Scrub.text(null))
    }

    @Test fun adsFollowTheSwitchesPlacementAndWindow() {
        assertNull(AdLogic.parse(null))
        assertNull(AdLogic.parse("<html>"))
        // A single ad without mediaUrl rejects the whole config, while "{}" gives the defaults.
        assertNull(AdLogic.parse("""{"enabled":true,"ads":[{"id":"a"}]}"""))
        assertEquals(AdConfig(), AdLogic.parse("{}"))
        val cfg = AdLogic.parse("""{"enabled":true,"tvEnabled":false,"extra":1,"rotateSeconds":null,"ads":[
            {"id":"all","mediaUrl":"m"},{"id":"live","placement":"live_list_bottom","mediaUrl":"m"},
            {"id":"vod","placement":"vod_grid_bottom","mediaUrl":"m"},
            {"id":"later","placement":"all","mediaUrl":"m","start":2000},{"id":"over","mediaUrl":"m","end":1000},
            {"id":"open","mediaUrl":"m","start":1000,"end":1001}]}""")!!
        // A null rotateSeconds falls back to 20, and the unknown "extra" field is ignored.
        assertEquals(20, cfg.rotateSeconds)
        fun ids(c: AdConfig?, tv: Boolean = false) = AdLogic.eligible(c, Placements.LIVE, tv, 1000).map { it.id }
        // At time 1000, "vod" has the wrong placement and "later" has not started. "over" has
        // ended because end is exclusive, and "open" starts exactly then because start is
        // inclusive.
        assertEquals(listOf("all", "live", "open"), ids(cfg))
        // tvEnabled false hides every ad on TV, and enabled false hides them everywhere.
        assertEquals(emptyList<String>(), ids(cfg, tv = true))
        assertEquals(listOf("all", "live", "open"), ids(cfg.copy(tvEnabled = true), tv = true))
        assertEquals(emptyList<String>(), ids(cfg.copy(enabled = false, tvEnabled = true)))
    }
}
