/*
 * Checks programme timing, guide day windows, catch-up requests and clamping, reminder and
 * recording windows, and XMLTV parsing. at gives epoch seconds for a whole hour in a zone, New
 * York by default, so the DST case can be built.
 */
package com.ixvitix.core

import java.time.ZonedDateTime
import java.time.ZoneId
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.android.org.kxml2.io.KXmlParser

/** Programmes, the guide's days, catch-up, reminders and recordings, and XMLTV. */
class GuideRulesTest {
    private val ny = ZoneId.of("America/New_York")
    private fun at(y: Int, m: Int, d: Int, h: Int = 0, zone: ZoneId = ny) = ZonedDateTime.of(y, m, d, h, 0, 0, 0, zone).toEpochSecond()

    @Test fun programmesAndGuideDays() {
        val e = EpgEntry("News", "d", 1000, 4600)
        assertEquals(60, e.durationMin)
        // isNow covers start to end, including the start and excluding the end. upcoming means
        // strictly before the start; past means at or after the end.
        assertEquals(listOf(false, true, true, false), listOf(999L, 1000L, 4599L, 4600L).map { e.isNow(it) })
        assertEquals(EpgEntry("News", "d", 4600, 8200), e.shift(3600))
        assertTrue(Schedule.isUpcoming(e, 999) && !Schedule.isUpcoming(e, 1000))
        assertTrue(Schedule.isPast(e, 4600) && !Schedule.isPast(e, 4599))

        // 03:00 UTC on 8 March 2026 is still the 7th in New York; clocks go forward early on the 8th.
        val tz = TimeZone.getTimeZone(ny)
        val now = at(2026, 3, 8, 3, ZoneId.of("UTC"))
        // Each window runs from local midnight to the next local midnight in tz, counted from the
        // local day of now.
        assertEquals(at(2026, 3, 7) to at(2026, 3, 8), GuideDay.window(0, now, tz))
        assertEquals(at(2026, 3, 6) to at(2026, 3, 7), GuideDay.window(-1, now, tz))
        val tomorrow = GuideDay.window(1, now, tz)
        assertEquals(at(2026, 3, 8) to at(2026, 3, 9), tomorrow)
        assertEquals(23 * 3600L, tomorrow.second - tomorrow.first)
    }

    @Test fun catchupRequestsClampsUrlTimeAndSeekSteps() {
        // The start rounds down to a whole minute and the remainder becomes the seek: 125 gives
        // 120 and 5000 ms, and -5 gives -60 and 55 000 ms.
        assertEquals(Catchup.Request(120, 5, 5000), Catchup.request(125, 300))
        assertEquals(Catchup.Request(-60, 3, 55_000), Catchup.request(-5, 0))
        // A zero duration still gives at least one minute.
        assertEquals(1, Catchup.request(600, 0).durationMin)
        val now = 10_000_000L
        // Times within 15 s of now or in the future give null. Older times clamp to now minus the
        // archive days, and 0 days counts as one.
        assertNull(Catchup.clamp(now - 15, now, 3))
        assertNull(Catchup.clamp(now + 60, now, 3))
        assertEquals(now - 16, Catchup.clamp(now - 16, now, 3))
        assertEquals(now - 3 * 86400, Catchup.clamp(now - 10 * 86400, now, 3))
        assertEquals(now - 86400, Catchup.clamp(now - 10 * 86400, now, 0))
        // The zone name is trimmed. London is UTC+1 in July, so 10:05Z formats as 11:05.
        assertEquals("2026-07-01:11-05", Catchup.formatUrlTime(at(2026, 7, 1, 10, ZoneId.of("UTC")) + 300, ServerTime.zone(" Europe/London ")))
        // An unknown zone leaves the time in UTC.
        assertEquals("2026-07-01:10-00", Catchup.formatUrlTime(at(2026, 7, 1, 10, ZoneId.of("UTC")), ServerTime.zone("Nowhere/City")))
        // The seek step grows with the count: 10 s up to 2, 30 s up to 9, 60 s up to 19, then 300
        // s.
        assertEquals(listOf(10L, 10L, 30L, 30L, 60L, 60L, 300L), listOf(0, 2, 3, 9, 10, 19, 20).map { Catchup.step(it) })
    }

    @Test fun remindersAndRecordingWindows() {
        // (1000 − 5·60) s is 700 000 ms. Once now has passed that time there is no reminder.
        assertEquals(700_000L, Schedule.reminderAt(1000, 0, 5))
        assertNull(Schedule.reminderAt(1000, 700_000, 5))
        // 61 s rounds up to 2 minutes.
        assertEquals(1_000_000L to 2, Schedule.recordWindow(1000, 1061, 0, 0, 0))
        // The padded start is 880 s, but now is later at 1100 s, so recording starts then. From
        // 1100 to 4600+180 s is 3680 s, which rounds up to 62 minutes.
        assertEquals(1_100_000L to 62, Schedule.recordWindow(1000, 4600, 2, 3, 1_100_000))
        assertEquals(880_000L to 65, Schedule.recordWindow(1000, 4600, 2, 3, 0))
        // An end before the start still records 1 minute.
        assertEquals(1_000_000L to 1, Schedule.recordWindow(1000, 900, 0, 0, 0))
    }

    @Test fun xmltvKeepsTheWindowsProgrammesPerChannelSorted() {
        // The offset is applied, so 12:00 +0100 is 11:00Z. Spaces are trimmed, a time with no
        // offset is UTC, and seconds are optional.
        assertEquals(at(2026, 1, 1, 11, ZoneId.of("UTC")), XmltvParser.parseTime("20260101120000 +0100"))
        assertEquals(at(2026, 1, 1, 12, ZoneId.of("UTC")), XmltvParser.parseTime(" 20260101120000 "))
        assertEquals(at(2026, 1, 1, 12, ZoneId.of("UTC")), XmltvParser.parseTime("202601011200"))
        assertNull(XmltvParser.parseTime("tomorrow"))
        val xml = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <programme start="20260101130000 +0000" stop="20260101140000 +0000" channel=" A.b "><title lang="en">Late &amp; Live</title><title>Other</title><desc><![CDATA[Second]]></desc></programme>
            <programme start="20260101120000 +0000" stop="20260101130000 +0000" channel="a.b"><title>First</title></programme>
            <programme start="20260101100000 +0000" stop="20260101120000 +0000" channel="a.b"><title>Before</title></programme>
            <programme start="20260101140000 +0000" stop="20260101150000 +0000" channel="a.b"><title>After</title></programme>
            <programme start="20260101123000 +0000" channel="a.b"><title>No stop</title></programme>
            </tv>"""
        val from = at(2026, 1, 1, 12, ZoneId.of("UTC"))
        val out = XmltvParser.parse(xml.byteInputStream(), KXmlParser(), from, from + 7200)
        // Channel ids are trimmed and lowercased, so " A.b " joins "a.b".
        assertEquals(setOf("a.b"), out.keys)
        // "Before" ends at from and "After" starts at the window's end, so both fall outside. The
        // programme without a stop is dropped. The rest are sorted by start, the first title is
        // kept, and the entity and CDATA are decoded.
        assertEquals(listOf(EpgEntry("First", "", from, from + 3600), EpgEntry("Late & Live", "Second", from + 3600, from + 7200)), out["a.b"])
    }
}
