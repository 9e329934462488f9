/*
 * Builds the browser's start screen in code as one scrolling column over an ambient background.
 * The column holds a header with logo and tab/settings buttons, a search row, a fixed game card,
 * and card rows drawn from the store's bookmarks and history plus a few registry sites. Every card
 * and button reports through the constructor callbacks, and both typed text and card URLs go to
 * onGo. The store is read only once, during construction, so the screen shows what the store held
 * when it was built.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The four callbacks are only wired to click listeners here; the screen does no navigation itself.
 */
class HomeScreen(c: Context, private val store: BrowserStore, onGo: (String) -> Unit, onMic: () -> Unit, onTabs: () -> Unit, onSettings: () -> Unit) : FrameLayout(c) {
    /**
     * Shorthand for Theme.dp with this view's own context, used for every size and padding below.
     */
    private fun d(n: Int) = Theme.dp(context, n)
    /**
     * Public so the owner can reach the field; onGo is passed into the toolbar helper that creates
     * it.
     */
    val search = BrowserToolbar.searchField(c, "Site ara veya adres yaz", onGo)

    init {
        // Added before the scroll view so the FrameLayout draws it underneath; -1 is MATCH_PARENT
        // for both sides.
        addView(AmbientBackground(c), LayoutParams(-1, -1))
        // Fill-viewport lets the column stretch to the screen height when its content is shorter.
        val scroll = ScrollView(c).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val box = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(d(48), d(24), d(48), d(28)) }
        scroll.addView(box)
        addView(scroll, LayoutParams(-1, -1))

        val head = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL }
        val mark = ImageView(c).apply { setImageResource(R.drawable.pofidik_icon); contentDescription = "Pofidik logosu" }
        head.addView(mark, LinearLayout.LayoutParams(d(42), d(42)))
        head.addView(LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(d(12), 0, 0, 0)
            addView(Theme.text(c, "Pofidik Tarayıcı", 18f, Theme.ink, true))
            addView(Theme.text(c, "by vendor.example", 11f, Theme.muted).apply { setPadding(0, d(5), 0, 0) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(Theme.icon(c, "tabs", "Sekmeler", onTabs))
        head.addView(Theme.icon(c, "settings", "Ayarlar", onSettings))
        box.addView(head)

        box.addView(Theme.text(c, "Ne açmak istersin?", 34f, Theme.ink, true).apply { gravity = Gravity.CENTER; setPadding(0, d(28), 0, 0) })
        val searchRow = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL; background = Theme.shape(c, Theme.surface, 20); setPadding(d(20), d(7), d(8), d(7))
            addView(Glyph(c, "search", Theme.muted), LinearLayout.LayoutParams(d(22), d(22)))
            addView(search, LinearLayout.LayoutParams(0, d(48), 1f))
            addView(Theme.icon(c, "mic", "Sesli kontrol", onMic))
            // Reads the field's text at click time, not when the row is built.
            addView(Theme.icon(c, "go", "Ara veya git") { onGo(search.text.toString()) })
        }
        box.addView(searchRow, LinearLayout.LayoutParams(-1, d(64)).apply { topMargin = d(24); bottomMargin = d(26) })

        val play = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(d(20), d(12), d(20), d(12))
            Theme.focus(this); contentDescription = "Oyun Oyna"; setOnClickListener { onGo("https://oyunmolasi.com") }
            addView(Glyph(c, "game", Theme.mint), LinearLayout.LayoutParams(d(38), d(38)))
            addView(LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; setPadding(d(18), 0, 0, 0)
                addView(Theme.text(c, "Oyun Oyna", 20f, Theme.ink, true))
                addView(Theme.text(c, "Oyun Molası", 13f, Theme.muted).apply { setPadding(0, d(6), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Glyph(c, "forward", Theme.mint), LinearLayout.LayoutParams(d(24), d(24)))
        }
        box.addView(play, LinearLayout.LayoutParams(-1, d(78)).apply { bottomMargin = d(22) })

        val favorites = store.records("bookmarks").map { it.optString("title") to it.optString("url") }
        // Keeps registry order, not the order of this name list.
        val defaults = SiteRegistry.sites.filter { it.name in listOf("Google", "YouTube", "Wikipedia", "Gmail", "Belralia", "DuckDuckGo") }
        heading(box, c, if (favorites.isEmpty()) "Hızlı erişim" else "Favorilerin")
        // Bookmarks come first, so distinctBy on URL keeps a bookmark over a default with the same
        // URL. For example, 4 bookmarks and 6 defaults, one sharing a URL, give the 4 bookmarks
        // plus the next 2 unique defaults.
        cards(c, box, onGo, (favorites + defaults.map { it.name to it.url }).distinctBy { it.second }.take(6), true)
        val history = store.records("history")
        if (history.isNotEmpty()) {
            heading(box, c, "Son ziyaretler"); cards(c, box, onGo, history.take(3).map { it.optString("title") to it.optString("url") }, false)
            // A missing visits value counts as 1, so those entries are filtered out. The stable
            // sort keeps history order on ties: visits 1, 5, 3, 5 give the second, fourth and
            // third records.
            val frequent = history.sortedByDescending { it.optInt("visits", 1) }.filter { it.optInt("visits", 1) > 1 }.take(3)
            if (frequent.isNotEmpty()) { heading(box, c, "Sık ziyaret edilenler"); cards(c, box, onGo, frequent.map { it.optString("title") to it.optString("url") }, false) }
        }
        // The suggestion list is a snapshot taken at construction and is not refreshed afterwards.
        search.setAdapter(ArrayAdapter(c, android.R.layout.simple_dropdown_item_1line, store.suggestions()))
        // Initial focus goes to the microphone button of the search row.
        post { searchRow.getChildAt(2).run { isFocusableInTouchMode = true; requestFocus() } }
    }
    private fun heading(box: LinearLayout, c: Context, title: String) { box.addView(Theme.text(c, title, 14f, Theme.muted, true).apply { setPadding(0, 0, 0, d(12)) }) }
    /**
     * Lays every entry out as one horizontal row of equal-weight cards.
     */
    private fun cards(c: Context, box: LinearLayout, onGo: (String) -> Unit, entries: List<Pair<String, String>>, large: Boolean) {
        val row = LinearLayout(c)
        // Caps the row again at 6 large or 3 small cards, whatever the caller passes.
        entries.take(if (large) 6 else 3).forEachIndexed { i, (label, url) ->
            val card = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; gravity = if (large) Gravity.CENTER else Gravity.CENTER_VERTICAL; setPadding(d(16), d(14), d(16), d(14))
                Theme.focus(this); contentDescription = label; setOnClickListener { onGo(url) }
                if (large) {
                    // YouTube labels, matched case-insensitively, get the video glyph; others get
                    // their first character. Colours cycle by index, so card 4 is violet.
                    addView(Glyph(c, if (label.contains("YouTube", true)) "video" else label.take(1), arrayOf(Theme.mint, Theme.violet, Theme.ink)[i % 3]), LinearLayout.LayoutParams(d(28), d(28)))
                    addView(Theme.text(c, label, 13f, Theme.ink, true).apply { setPadding(0, d(13), 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                } else {
                    addView(Theme.text(c, label, 14f, Theme.ink, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                    addView(Theme.text(c, Uri.parse(url).host.orEmpty().removePrefix("www."), 11f, Theme.muted).apply { setPadding(0, d(6), 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                }
            }
            // Every card except the last gets a 12dp right gap, so three cards get 12, 12 and 0
            // and the row ends flush.
            row.addView(card, LinearLayout.LayoutParams(0, d(if (large) 98 else 68), 1f).apply { rightMargin = if (i == entries.take(if (large) 6 else 3).lastIndex) 0 else d(12) })
        }
        box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = d(22) })
    }
}
