/*
 * Collects favorites from Room, the exportable settings and the "resume" shared preferences into
 * one JSON document, and writes them back on import. Settings and resume maps pass through toJson
 * and fromJson, which tag each value with its type so import rebuilds the same types. Import
 * checks the "app" marker before writing anything, then restores favorites, settings, reminders'
 * alarms and resume entries in that order.
 */
package com.ixvitix.tv

import org.json.JSONArray
import org.json.JSONObject

/** Export/import everything local: favorites (Room), all prefs (settings), and the
 *  resume positions — one JSON file. */
object Backup {
    suspend fun export(): String {
        val root = JSONObject().put("app", "MR TV").put("version", 1)
        val favs = JSONArray()
        for (f in App.inst.db.fav().snapshot())
            // A null icon is written as "", which import turns back into null.
            favs.put(JSONObject().put("type", f.type).put("id", f.itemId)
                .put("name", f.name).put("icon", f.icon ?: "").put("ext", f.ext))
        root.put("favorites", favs)
        root.put("settings", toJson(App.inst.prefs.exportable()))
        root.put("resume", toJson(
            App.inst.getSharedPreferences("resume", android.content.Context.MODE_PRIVATE).all))
        return root.toString(1)
    }

    private fun toJson(m: Map<String, Any?>): JSONObject {
        val o = JSONObject()
        for ((k, raw) in m) {
            val v = if (raw is Set<*>) JSONArray(raw.map { it.toString() }) else raw
            // Each value becomes {"t": tag, "v": value}, e.g. true gives {"t":"b","v":true}; types
            // without a tag, such as String, fall back to "str".
            o.put(k, JSONObject().put("t", when (raw) {
                is Boolean -> "b"; is Int -> "i"; is Long -> "l"; is Float -> "f"
                is Set<*> -> "s"; else -> "str" }).put("v", v))
        }
        return o
    }

    private fun fromJson(o: JSONObject): Map<String, Any?> = buildMap {
        for (k in o.keys()) {
            val e = o.getJSONObject(k)
            put(k, when (e.getString("t")) {
                "b" -> e.getBoolean("v"); "i" -> e.getInt("v"); "l" -> e.getLong("v")
                "f" -> e.getDouble("v").toFloat()
                "s" -> { val a = e.getJSONArray("v"); buildSet { for (i in 0 until a.length()) add(a.getString(i)) } }
                else -> e.getString("v") })
        }
    }

    /** Restore a backup. Returns the number of favorites in it. */
    suspend fun `import`(text: String): Int {
        val root = JSONObject(text)
        // Throws IllegalArgumentException on a foreign file, before any favorite or setting is
        // written.
        require(root.optString("app") == "MR TV") { "Not an MR TV backup" }
        val favs = root.optJSONArray("favorites") ?: JSONArray()
        for (i in 0 until favs.length()) {
            val f = favs.getJSONObject(i)
            App.inst.db.fav().add(Favorite(f.getString("type"), f.getString("id"),
                f.getString("name"), f.optString("icon").ifEmpty { null },
                f.optString("ext", "ts")))
        }
        root.optJSONObject("settings")?.let { App.inst.prefs.`import`(fromJson(it)) }
        // The restored reminders get their alarms, as after a boot.
        Reminders.rearm(App.inst)
        root.optJSONObject("resume")?.let { o ->
            val ed = App.inst.getSharedPreferences("resume", android.content.Context.MODE_PRIVATE)
                .edit()
            // Only String entries are restored; values of any other type are skipped.
            for ((k, v) in fromJson(o)) if (v is String) ed.putString(k, v)
            ed.apply()
        }
        // Counts the entries in the file, not how many the database stored.
        return favs.length()
    }
}
