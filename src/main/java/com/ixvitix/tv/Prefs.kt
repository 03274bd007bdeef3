package com.ixvitix.tv

import android.content.Context

/**
 * Thin wrapper over one SharedPreferences file. Every setter saves with apply(), so the write is
 * asynchronous, but a later read in this process already sees the new value.
 */
class Prefs(ctx: Context) {
    /**
     * All keys below share this one file, so exportable() and import() cover every setting unless
     * a key is filtered out.
     */
    private val prefs = ctx.getSharedPreferences("mrtv", Context.MODE_PRIVATE)

    var user: String?
        get() = prefs.getString("u", null)
        set(v) { prefs.edit().putString("u", v).apply() }
    var pass: String?
        get() = prefs.getString("p", null)
        set(v) { prefs.edit().putString("p", v).apply() }
    /**
     * -1 means no channel has been recorded yet; prevChannel uses the same sentinel.
     */
    var lastChannel: Int
        get() = prefs.getInt("last", -1)
        set(v) { prefs.edit().putInt("last", v).apply() }
    // the previously-watched channel
    var prevChannel: Int
        get() = prefs.getInt("prevCh", -1)
        set(v) { prefs.edit().putInt("prevCh", v).apply() }
    var useHls: Boolean
        get() = prefs.getBoolean("hls", false)
        set(v) { prefs.edit().putBoolean("hls", v).apply() }
    /**
     * Default 720 minutes is a 12-hour EPG refresh.
     */
    var epgRefreshMin: Int
        get() = prefs.getInt("epgRef", 720)
        set(v) { prefs.edit().putInt("epgRef", v).apply() }
    var buffer: Int
        get() = prefs.getInt("buf", 1)
        set(v) { prefs.edit().putInt("buf", v).apply() }
    var autoBoot: Boolean
        get() = prefs.getBoolean("boot", false)
        set(v) { prefs.edit().putBoolean("boot", v).apply() }
    // not user-tunable now — fixed orientation/background behavior
    val autoFsRotate get() = true       // auto-fullscreen on rotate
    val forceLandscapeFs get() = true   // force-landscape when FS
    val bgPlayback get() = false        // stop playback on screen-off/background
    /**
     * Fixed at 0, so EPG times are never shifted.
     */
    val epgOffsetH get() = 0

    /**
     * Derived, not stored. With the default startScreen of 2 this is false.
     */
    val lastOnStart: Boolean get() = startScreen == 0
    var confirmExit: Boolean
        get() = prefs.getBoolean("cexit", true)
        set(v) { prefs.edit().putBoolean("cexit", v).apply() }
    var showNumbers: Boolean // mostrar números de canal en la lista
        get() = prefs.getBoolean("nums", true)
        set(v) { prefs.edit().putBoolean("nums", v).apply() }
    var showNames: Boolean get() = prefs.getBoolean("names", true); set(v) { prefs.edit().putBoolean("names", v).apply() }
    var preview: Boolean get() = prefs.getBoolean("prev", true); set(v) { prefs.edit().putBoolean("prev", v).apply() }
    /**
     * Only this setter clamps. A value of 15 is saved as 10, but import() writes "rmax" unclamped.
     */
    var recentMax: Int
        get() = prefs.getInt("rmax", 8)
        set(v) { prefs.edit().putInt("rmax", v.coerceIn(3, 10)).apply() }
    /**
     * Stored as comma-joined ids, for example "5,3,7". Pieces that are not integers are dropped,
     * so the empty default reads as an empty list. Writes keep only the first recentMax ids.
     */
    var recent: List<Int>
        get() = prefs.getString("recent", "")!!.split(',').mapNotNull { it.toIntOrNull() }
        set(v) { prefs.edit().putString("recent", v.take(recentMax).joinToString(",")).apply() }

    /**
     * Moves the id to the front without duplicating it. With [3,5,7], pushing 5 gives [5,3,7], and
     * pushing 9 gives [9,3,5,7], trimmed to recentMax.
     */
    fun pushRecent(id: Int) { recent = (listOf(id) + recent.filter { it != id }) }

    // channels hidden from the list
    var hidden: Set<String>
        get() = prefs.getStringSet("hidden", emptySet())!!
        set(v) { prefs.edit().putStringSet("hidden", v).apply() }

    // PIN; null = no PIN
    var pin: String?
        get() = prefs.getString("pin", null)
        set(v) { prefs.edit().putString("pin", v).apply() }
    // require the PIN for Settings
    var pinForSettings: Boolean
        get() = prefs.getBoolean("pinset", false)
        set(v) { prefs.edit().putBoolean("pinset", v).apply() }

    // status of the last EPG load
    var epgStatus: String
        get() = prefs.getString("epgst", "Never")!!
        set(v) { prefs.edit().putString("epgst", v).apply() }

    // startup screen: 0 = last channel
    var startScreen: Int
        get() = prefs.getInt("start", 2)
        set(v) { prefs.edit().putInt("start", v).apply() }
    // hidden channels
    var hiddenCh: Set<String>
        get() = prefs.getStringSet("hiddenCh", emptySet())!!
        set(v) { prefs.edit().putStringSet("hiddenCh", v).apply() }
    // large text
    var textLarge: Boolean get() = prefs.getBoolean("txtL", false); set(v) { prefs.edit().putBoolean("txtL", v).apply() }
    // channel-row height
    var rowHeight: Int get() = prefs.getInt("rowH", 1); set(v) { prefs.edit().putInt("rowH", v).apply() }
    // Recording: padding (min) before/after + whether an external app handles it.
    var recPadBefore: Int get() = prefs.getInt("padB", 2); set(v) { prefs.edit().putInt("padB", v).apply() }
    var recPadAfter: Int get() = prefs.getInt("padA", 5); set(v) { prefs.edit().putInt("padA", v).apply() }
    var recExternal: Boolean get() = prefs.getBoolean("recExt", true); set(v) { prefs.edit().putBoolean("recExt", v).apply() }
    // app language index
    var language: Int get() = prefs.getInt("lang", 0); set(v) { prefs.edit().putInt("lang", v).apply() }
    // program reminders
    var reminders: Set<String>
        get() = prefs.getStringSet("rem", emptySet())!!
        set(v) { prefs.edit().putStringSet("rem", v).apply() }
    // all settings except the login and the PIN (full import/export).
    fun exportable(): Map<String, Any?> = prefs.all.filterKeys { it !in setOf("u", "p", "pin", "pinset") }

    /**
     * Merges into the existing settings. Keys absent from m keep their current values, and nothing
     * is cleared.
     */
    fun import(m: Map<String, Any?>) {
        val e = prefs.edit()
        for ((k, v) in m) {
            // Uses the same excluded keys as exportable(), so login and PIN data are never
            // overwritten.
            if (k in setOf("u", "p", "pin", "pinset")) continue
            // Set elements are stored as strings, and any other value type, including null, is
            // skipped. A value whose type differs from what its getter reads makes that getter
            // throw ClassCastException.
            when (v) {
                is Boolean -> e.putBoolean(k, v)
                is Int -> e.putInt(k, v)
                is Long -> e.putLong(k, v)
                is Float -> e.putFloat(k, v)
                is String -> e.putString(k, v)
                is Set<*> -> e.putStringSet(k, v.map { it.toString() }.toSet())
                else -> {}
            }
        }
        // A single apply() writes the whole import together.
        e.apply()
    }
    private fun ints(k: String, d: Int) = prefs.getInt(k, d)

    // string lists stored joined by '\u0002'; empty items are skipped
    private fun list(k: String): List<String> = prefs.getString(k, "")!!.split('\u0002').filter { it.isNotEmpty() }
    private fun putList(k: String, v: List<String>) { prefs.edit().putString(k, v.joinToString("\u0002")).apply() }

    // row shade mode
    var shade: Int get() = ints("shade", 0); set(v) { prefs.edit().putInt("shade", v).apply() }
    var listCompact: Boolean get() = prefs.getBoolean("listC", false); set(v) { prefs.edit().putBoolean("listC", v).apply() }
    var showLogos: Boolean get() = prefs.getBoolean("logos", true); set(v) { prefs.edit().putBoolean("logos", v).apply() }
    var showClock: Boolean get() = prefs.getBoolean("clock", true); set(v) { prefs.edit().putBoolean("clock", v).apply() }
    var epgOnLaunch: Boolean get() = prefs.getBoolean("epgL", false); set(v) { prefs.edit().putBoolean("epgL", v).apply() }
    // timeline reach in days (back = history/archive; forward = schedule)
    var pastDays: Int get() = ints("pastD", 1); set(v) { prefs.edit().putInt("pastD", v).apply() }
    var futureDays: Int get() = ints("futD", 2); set(v) { prefs.edit().putInt("futD", v).apply() }
    // show progress on channels
    var showProgress: Boolean get() = prefs.getBoolean("prog", true); set(v) { prefs.edit().putBoolean("prog", v).apply() }
    // show the catchup (archive) badge in the lists
    var showCatchup: Boolean get() = prefs.getBoolean("cuIcon", true); set(v) { prefs.edit().putBoolean("cuIcon", v).apply() }
    // the channel list opens directly on favorites
    var favStartGroup: Boolean get() = prefs.getBoolean("favStart", false); set(v) { prefs.edit().putBoolean("favStart", v).apply() }
    // pin favorite channels to the top of the channel list
    var favFirst: Boolean get() = prefs.getBoolean("favFirst", true); set(v) { prefs.edit().putBoolean("favFirst", v).apply() }
    var favOrder: List<String> get() = list("favOrd"); set(v) = putList("favOrd", v)
    var myOrder: List<String> get() = list("myOrd"); set(v) = putList("myOrd", v)
    // group order per kind
    fun groupOrder(kind: String): List<String> = list("grpOrd:$kind")
    /**
     * Each kind keeps its own order under "grpOrd:<kind>".
     */
    fun setGroupOrder(kind: String, v: List<String>) = putList("grpOrd:$kind", v)
    var defaultSort: Int get() = ints("sortDef", 0)
        set(v) { prefs.edit().putInt("sortDef", v).apply() }
    fun setSortFor(cat: String, v: Int) { prefs.edit().putInt("sort:$cat", v).apply() }
    /**
     * A category without its own entry follows defaultSort as read at call time. Changing the
     * default does not affect categories set through setSortFor.
     */
    fun sortFor(cat: String): Int = ints("sort:$cat", defaultSort)
    // keep reconnecting on stream errors
    var autoReconnect: Boolean get() = prefs.getBoolean("reconn", true); set(v) { prefs.edit().putBoolean("reconn", v).apply() }
    // closed-captions by default
    var captionsOn: Boolean get() = prefs.getBoolean("cc", false); set(v) { prefs.edit().putBoolean("cc", v).apply() }
    var infoDelay: Int get() = ints("infoD", 4); set(v) { prefs.edit().putInt("infoD", v).apply() }
    var aspect: Int get() = ints("aspect", 0); set(v) { prefs.edit().putInt("aspect", v).apply() }
    var externalPlayer: Boolean get() = prefs.getBoolean("extP", false); set(v) { prefs.edit().putBoolean("extP", v).apply() }
    // channel-surf: invert up/down
    var zapInvert: Boolean get() = prefs.getBoolean("zapInv", false); set(v) { prefs.edit().putBoolean("zapInv", v).apply() }
    // action for OK / long OK in the player
    var okAction: Int get() = ints("okAct", 0); set(v) { prefs.edit().putInt("okAct", v).apply() }
    var longOkAction: Int get() = ints("lokAct", 0); set(v) { prefs.edit().putInt("lokAct", v).apply() }
    var numberMode: Int get() = ints("numMode", 0); set(v) { prefs.edit().putInt("numMode", v).apply() }
    var numpadButton: Boolean get() = prefs.getBoolean("numpad", true); set(v) { prefs.edit().putBoolean("numpad", v).apply() }

    // reminder lead (minutes before a program where the notification fires). Default 0.
    var reminderLead: Int get() = ints("remLead", 0); set(v) { prefs.edit().putInt("remLead", v).apply() }
    // A SINGLE max-connections value for the whole app. 0 = not yet determined.
    var maxConn: Int get() = prefs.getInt("maxConn", 0); set(v) { prefs.edit().putInt("maxConn", v).apply() }
    // day stamp of the last nudge
    var nudgeDay: String? get() = prefs.getString("nudgeDay", null); set(v) { prefs.edit().putString("nudgeDay", v).apply() }
    // the portal's timezone id
    var serverTz: String? get() = prefs.getString("srvTz", null); set(v) { prefs.edit().putString("srvTz", v).apply() }
    var layout: Int get() = prefs.getInt("layout", 0); set(v) { prefs.edit().putInt("layout", v).apply() }
    /**
     * Clears only the credentials. The PIN, pinForSettings and all other settings remain.
     */
    fun logout() { prefs.edit().remove("u").remove("p").apply() }
}
