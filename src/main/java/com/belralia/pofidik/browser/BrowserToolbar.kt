/*
 * Builds the browser's top bar as one horizontal row: back and forward icons, a rounded pill
 * holding the address field, then reload, mic, tabs and menu icons. Each control only calls the
 * callback passed in, so the navigation logic stays with the caller. The address field comes from
 * searchField, a shared factory that sets up URI input, focus styling and Go/Enter handling.
 * location keeps the field in step with the page without overwriting what the user is typing.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

class BrowserToolbar(
    c: Context,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onGo: (String) -> Unit,
    onRefresh: () -> Unit,
    onMic: () -> Unit,
    onTabs: () -> Unit,
    onMenu: () -> Unit,
) : LinearLayout(c) {
    /**
     * Public so callers can reach the field; the pill's go icon reads its text at click time
     * rather than at build time.
     */
    val address = searchField(c, "Adres veya arama", onGo)
    val back = Theme.icon(c, "back", "Geri", onBack)
    val forward = Theme.icon(c, "forward", "İleri", onForward)

    private fun dp(n: Int) = Theme.dp(context, n)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(6), dp(12), dp(6))
        setBackgroundColor(Theme.bg)
        addView(back)
        addView(forward)
        val pill = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = Theme.shape(c, Theme.surface, 14)
            setPadding(dp(12), 0, dp(4), 0)
            addView(Glyph(c, "search", Theme.muted), LayoutParams(dp(18), dp(18)))
            addView(address, LayoutParams(0, dp(44), 1f))
            addView(Theme.icon(c, "go", "Adrese git") { onGo(address.text.toString()) })
        }
        // A width of 0 with weight 1 lets the pill take whatever space the fixed-size icons leave.
        addView(pill, LayoutParams(0, dp(44), 1f).apply { setMargins(dp(8), 0, dp(8), 0) })
        addView(Theme.icon(c, "reload", "Yenile", onRefresh))
        addView(Theme.icon(c, "mic", "Sesli kontrol", onMic))
        addView(Theme.icon(c, "tabs", "Sekmeler", onTabs))
        addView(Theme.icon(c, "menu", "Tarayıcı menüsü", onMenu))
    }

    fun location(url: String) {
        // Skipped while the field is focused, so page loads never overwrite text being edited.
        if (!address.hasFocus()) address.setText(url)
    }

    companion object {
        /**
         * Returns a single-line URI field; onGo receives the raw text from Go, Enter or a picked
         * suggestion.
         */
        fun searchField(c: Context, hintText: String, onGo: (String) -> Unit): AutoCompleteTextView = AutoCompleteTextView(c).apply {
            id = View.generateViewId()
            hint = hintText
            textSize = 16f
            setTextColor(Theme.ink)
            setHintTextColor(Theme.muted)
            setSingleLine(true)
            background = Theme.shape(c, Color.TRANSPARENT, 10)
            setPadding(Theme.dp(c, 12), 0, Theme.dp(c, 8), 0)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
            setSelectAllOnFocus(true)
            // Suggestions appear after the first typed character.
            threshold = 1
            // TalkBack reads the hint text as the field's label.
            contentDescription = hintText
            // A focused field gets a raised fill with a mint outline; losing focus returns it to
            // transparent.
            onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
                v.background = Theme.shape(c, if (focused) Theme.raised else Color.TRANSPARENT, 10, if (focused) Theme.mint else Color.TRANSPARENT)
            }
            setOnEditorActionListener { _, action, event ->
                // Go and Enter are always caught, but the page is opened only with no KeyEvent or on
                // ACTION_UP, so one press never opens it twice.
                val go = action == EditorInfo.IME_ACTION_GO || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
                if (go && (event == null || event.action == KeyEvent.ACTION_UP)) onGo(text.toString())
                // Returning true marks the action as consumed for both the down and up events.
                go
            }
            // Picking a suggestion from the drop-down opens that address.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ -> onGo(text.toString()) }
        }
    }
}
