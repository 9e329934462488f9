/*
 * Keeps history, bookmarks and the tab session as JSON arrays in one private SharedPreferences
 * file. Each list is read whole through array or records and rewritten whole through save. session
 * and restore mirror each other: session saves the tab URLs plus the selected index, and restore
 * rebuilds TabStore from them.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

class BrowserStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("pofidik", Context.MODE_PRIVATE)

    /**
     * Missing or corrupt JSON yields an empty array instead of throwing.
     */
    fun array(key: String): JSONArray = try {
        JSONArray(prefs.getString(key, "[]"))
    } catch (_: Exception) {
        JSONArray()
    }

    fun save(key: String, items: JSONArray) {
        prefs.edit().putString(key, items.toString()).apply()
    }

    fun records(key: String): List<JSONObject> {
        val items = array(key)
        return (0 until items.length()).mapNotNull { items.optJSONObject(it) }
    }

    fun safeUrl(url: String): String = try {
        Uri.parse(url).buildUpon()
            .encodedQuery(null)
            .fragment(null)
            .build()
            .toString()
    } catch (_: Exception) {
        ""
    }

    fun record(url: String, title: String) {
        if (!Navigation.valid(url)) return
        val clean = safeUrl(url)
        val old = records("history")
        // Takes the existing count plus one, so a new URL starts at 1.
        val visits = (old.firstOrNull { it.optString("url") == clean }?.optInt("visits", 1) ?: 0) + 1
        val next = JSONArray().put(JSONObject().put("url", clean).put("title", title.take(160)).put("visits", visits))
        // The new entry goes first and at most 99 others follow, capping history at 100.
        old.filter { it.optString("url") != clean }.take(99).forEach { next.put(it) }
        save("history", next)
    }

    fun suggestions(): List<String> = (records("bookmarks") + records("history")).map { it.optString("url") }.distinct()

    fun restore(tabs: TabStore) {
        val items = array("session")
        for (i in 0 until min(8, items.length())) {
            val u = items.optString(i)
            // Only the first 8 saved tabs return; blank slots become empty tabs, and the others
            // must be valid https.
            if (u.isBlank() || (Navigation.valid(u) && u.startsWith("https://"))) tabs.tabs += BrowserTab(u)
        }
        if (tabs.tabs.isEmpty()) tabs.add()
        // The saved index is clamped so a shorter restored list cannot point past the end.
        tabs.index = prefs.getInt("index", 0).coerceIn(0, tabs.tabs.lastIndex)
    }

    fun session(tabs: TabStore) {
        save("session", JSONArray().apply {
            // Non-https tabs are saved as blank, so restore keeps their slot but not their
            // address.
            tabs.tabs.forEach { put(if (it.url.startsWith("https://")) safeUrl(it.url) else "") }
        })
        prefs.edit().putInt("index", tabs.index).apply()
    }

    fun delete(key: String, record: JSONObject) {
        save(key, JSONArray().apply { records(key).filterNot { it.toString() == record.toString() }.forEach { put(it) } })
    }

    fun bookmark(url: String, title: String, folder: String) {
        val items = array("bookmarks")
        items.put(JSONObject().put("url", safeUrl(url)).put("title", title).put("folder", folder.ifBlank { "Genel" }.take(60)))
        save("bookmarks", items)
    }
}
