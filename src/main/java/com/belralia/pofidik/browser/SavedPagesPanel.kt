/*
 * Lists stored history or bookmark records in a SurfacePanel. Top-level bookmarks are grouped into
 * folder items, and tapping a folder reopens the panel filtered to that folder. Tapping a record
 * opens a detail panel that either passes its URL to navigate or deletes the record from store.
 * After a deletion it calls changed and rebuilds the same list.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.net.Uri
import org.json.JSONObject

class SavedPagesPanel(
    private val activity: Activity,
    private val store: BrowserStore,
    private val navigate: (String) -> Unit,
    private val changed: () -> Unit
) {
    fun show(key: String, folder: String? = null) {
        val all = store.records(key)
        val p = SurfacePanel(activity, if (key == "history") "Geçmiş" else folder ?: "Favoriler", if (key == "history") "Son ziyaret ettiğin sayfalar" else "Sana ait küçük bir internet")
        if (all.isEmpty()) p.message(if (key == "history") "Ziyaret ettiğin sayfalar burada görünecek." else "Bir sayfayı menüden favorilerine ekleyebilirsin.")
        if (key == "bookmarks" && folder == null) {
            // Records without a "folder" field count under "Genel"; each distinct folder becomes
            // one item labelled with its record count.
            all.map { it.optString("folder", "Genel") }.distinct().forEach { f -> val count = all.count { it.optString("folder", "Genel") == f }; p.item(f, "$count kayıt", "star") { show(key, f) } }
        } else {
            all.filter { folder == null || it.optString("folder", "Genel") == folder }.forEach { o ->
                p.item(o.optString("title"), Uri.parse(o.optString("url")).host.orEmpty(), if (key == "history") "history" else "star") {
                    val detail = SurfacePanel(activity, o.optString("title"))
                    detail.message(o.optString("url"))
                    detail.item("Sayfayı aç", icon = "go") { navigate(o.optString("url")) }
                    // Reopening show with the same key and folder rebuilds the list without the
                    // deleted record.
                    detail.item("Kaydı sil", icon = "close") { store.delete(key, o); changed(); show(key, folder) }
                    detail.show()
                }
            }
        }
        p.show()
    }
}
