package com.ixvitix.core

/**
 * Strips credentials and full Xtream stream URLs out of a string. Playback URLs
 * embed `/live/…`, `/movie/…`, `/series/…` and `/timeshift/…` path segments
 * that carry the account credentials.
 */
object Scrub {
    /**
     * Stops at whitespace, quotes, ? and #, so the text around it survives.
     */
    private val path = Regex("/(live|movie|series|timeshift)/[^\\s\"'?#]*", RegexOption.IGNORE_CASE)
    private val query = Regex("(?i)\\b(username|password|user|pass|pwd|token)=[^&\\s\"'#]*")
    private val userinfo = Regex("(?i)([a-z][a-z0-9+.-]*://)[^/\\s@\"']+@")
    /**
     * Catch-all for the Xtream/panel PHP endpoints. [path] only matches the
     * stream paths, so `/get.php?username=..&password=..`, `/player_api.php`,
     * `/xmltv.php` and `/panel_api.php` query strings are redacted here.
     */
    private val getPhp = Regex("(?i)/(get|player_api|xmltv|panel_api)\\.php\\?[^\\s\"'#]*")

    fun text(s: String?): String? {
        if (s == null) return null
        // Userinfo goes first, so user:pass@ before the host is removed before the path rules run.
        val stripped = userinfo.replace(s, "$1")
        val scrubbed = path.replace(stripped) { "/${it.groupValues[1]}/[redacted]" }
        // The whole query after .php is replaced.
        val deget = getPhp.replace(scrubbed) { "/${it.groupValues[1]}.php?[redacted]" }
        return query.replace(deget) { "${it.groupValues[1]}=[redacted]" }
    }
}
