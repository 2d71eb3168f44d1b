package org.renlebex.truly_notices

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Small JSON store of notices kept in shared preferences.

object Notices {
    private const val PREFS = "truly_notices"
    private const val LIST = "notices"
    private const val KEEP = 50

    @Synchronized
    private fun all(context: Context): JSONArray =
        try {
            // A missing key reads as an empty list, and stored text that fails to parse also gives
            // an empty list instead of an error.
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LIST, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }

    @Synchronized
    private fun save(context: Context, list: JSONArray) {
        // Keep only the newest KEEP: oldest disappear quietly
        val kept = JSONArray()
        // With 53 entries, copying starts at index 3, so entries 0 to 2 are dropped and the newest
        // 50 stay in order.
        for (i in maxOf(0, list.length() - KEEP) until list.length()) kept.put(list.get(i))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LIST, kept.toString()).apply()
    }

    /**
     * Every entry point locks this object, so the read, change and save in add and dismiss cannot
     * interleave within one process.
     */
    @Synchronized
    fun add(context: Context, text: String, fromApp: String, at: Long): Long {
        val list = all(context)
        // Current millis times ten, plus a last digit taken from the list size; never below the
        // newest id plus one, so two notices added in one millisecond to a full store differ.
        val newest = list.optJSONObject(list.length() - 1)?.optLong("id") ?: 0L
        val id = maxOf(System.currentTimeMillis() * 10 + (list.length() % 10), newest + 1)
        list.put(
            JSONObject()
                .put("id", id)
                .put("at", at)
                .put("text", text)
                .put("from_app", fromApp)
                .put("dismissed", false),
        )
        save(context, list)
        return id
    }

    @Synchronized
    fun open(context: Context): List<JSONObject> {
        val list = all(context)
        return (0 until list.length())
            .mapNotNull { list.optJSONObject(it) }
            .filter { !it.optBoolean("dismissed") }
    }

    @Synchronized
    fun dismiss(context: Context, id: Long): Boolean {
        val list = all(context)
        var found = false
        for (i in 0 until list.length()) {
            val n = list.optJSONObject(i) ?: continue
            // An already dismissed match does not count, so a second dismiss of the same id
            // returns false and writes nothing.
            if (n.optLong("id") == id && !n.optBoolean("dismissed")) {
                n.put("dismissed", true)
                found = true
            }
        }
        if (found) save(context, list)
        return found
    }
}
