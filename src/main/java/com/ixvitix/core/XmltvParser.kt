/*
 * Streams an XMLTV document once through a pull parser and groups programme entries by channel id,
 * keeping only those that overlap a time window. Local variables hold the current programme: its
 * start tag resets them, title and desc tags switch on text capture, and its end tag commits an
 * entry. parseTime converts the start and stop attributes to epoch seconds.
 */
package com.ixvitix.core

import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/** Streaming XMLTV parser -> per-channel time-sorted EpgEntry list (only programmes overlapping [fromSec, toSec] are kept). */
object XmltvParser {

    /**
     * These are tried in this order and the first to parse wins; non-lenient parsing rejects
     * out-of-range fields.
     */
    private val dateFormats = listOf(
        "yyyyMMddHHmmss Z", "yyyyMMddHHmmssZ", "yyyyMMddHHmmss", "yyyyMMddHHmm",
    )

    fun parseTime(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        val trimmed = s.trim()
        for (fmt in dateFormats) {
            try {
                val df = SimpleDateFormat(fmt, Locale.US)
                // Patterns without a zone read the time as UTC; with Z, the offset in the string
                // is used.
                if (!fmt.contains('Z')) df.timeZone = TimeZone.getTimeZone("UTC")
                df.isLenient = false
                // A failed parse throws, is caught, and the next pattern is tried; the result is
                // epoch milliseconds divided down to seconds.
                return df.parse(trimmed)!!.time / 1000
            } catch (e: Throwable) { /* try next */ }
        }
        // Null is returned when no pattern fits, which makes parse drop the programme.
        return null
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(input: InputStream, parser: XmlPullParser, fromSec: Long, toSec: Long): Map<String, List<EpgEntry>> {
        val out = HashMap<String, MutableList<EpgEntry>>()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        var tvgeId: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title = ""
        var desc = ""
        var inTitle = false
        var inDesc = false

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        // Map keys are trimmed, lower-cased channel ids, so ' News.HD ' and
                        // 'news.hd' share one list.
                        tvgeId = parser.getAttributeValue(null, "channel")?.trim()?.lowercase()
                        start = parseTime(parser.getAttributeValue(null, "start"))
                        stop = parseTime(parser.getAttributeValue(null, "stop"))
                        title = ""; desc = ""
                        // Drop programmes outside the requested time range (still need next() to advance)
                        if (tvgeId == null || start == null || stop == null || stop <= fromSec || start >= toSec) {
                            // A programme is kept only when stop > fromSec and start < toSec: with
                            // a window of 1000 to 2000, 900–1000 is dropped and 1999–2100 is kept.
                            // A null tvgeId marks the programme as skipped.
                            tvgeId = null
                        }
                    }
                    "title" -> if (tvgeId != null && title.isEmpty()) { inTitle = true; inDesc = false }
                    "desc"  -> if (tvgeId != null && desc.isEmpty())  { inDesc = true; inTitle = false }
                }
                // Text is appended, so several TEXT events inside one element are joined; only the
                // first title and desc of a programme are captured.
                XmlPullParser.TEXT -> if (inTitle) title += parser.text else if (inDesc) desc += parser.text
                XmlPullParser.END_TAG -> when (parser.name) {
                    "title", "desc" -> { inTitle = false; inDesc = false }
                    "programme" -> {
                        // start and stop are non-null here because tvgeId stays set only when both
                        // parsed.
                        if (tvgeId != null) {
                            out.getOrPut(tvgeId) { ArrayList() }
                                .add(EpgEntry(title.trim(), desc.trim(), start!!, stop!!))
                        }
                        tvgeId = null
                    }
                }
            }
            event = parser.next()
        }
        // Sort each channel's entries by start time
        for (list in out.values) if (list.size > 1) list.sortBy { it.start }
        return out
    }
}
