/*
 * Builds a modal Dialog with a rounded shell. A header holds the title, a close icon and an
 * optional subtitle, above a scrolling vertical body that callers fill with messages, section
 * labels, custom views and clickable rows. The view that had focus when the panel was constructed
 * gets focus back on dismiss, if it is still attached. show() sizes and places the window, either
 * centered or at the end edge, and then posts a focus request to the first eligible content view.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale

class SurfacePanel(private val activity: Activity, title: String, subtitle: String? = "", private val centered: Boolean = false) {
    val dialog = Dialog(activity)
    val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(d(24), d(8), d(24), d(24)); clipChildren = false; clipToPadding = false }
    /**
     * The first row added by item, or the first focusable view passed to custom, whichever comes
     * first. It receives focus after show.
     */
    private var first: View? = null
    /**
     * Read at construction, before the dialog can take focus.
     */
    private val before = activity.currentFocus
    private fun d(n: Int) = Theme.dp(activity, n)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val shell = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = Theme.shape(activity, Theme.bg, 24) }
        val head = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(d(24), d(22), d(24), d(6)) }
        // The title gets the remaining width (width 0, weight 1) and the close icon sits at the
        // end. -2 is WRAP_CONTENT.
        head.addView(LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; addView(Theme.text(activity, title, 25f, Theme.ink, true), LinearLayout.LayoutParams(0, -2, 1f)); addView(Theme.icon(activity, "close", "Paneli kapat", ::close)) })
        // A null or blank subtitle adds no view.
        if (!subtitle.isNullOrBlank()) head.addView(Theme.text(activity, subtitle, 13f, Theme.muted).apply { setPadding(0, d(8), 0, d(18)) })
        val scroll = ScrollView(activity).apply { isFillViewport = false; isVerticalScrollBarEnabled = false; addView(body) }
        // The scroll view gets height 0 with weight 1, so it fills the space below the header and
        // scrolls when the body is taller.
        shell.addView(head); shell.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        dialog.setContentView(shell)
        dialog.setOnDismissListener { before?.takeIf { it.isAttachedToWindow }?.requestFocus() }
    }

    fun message(text: String) = body.addView(Theme.text(activity, text, 16f, Theme.muted).apply { setPadding(0, d(16), 0, d(16)); setLineSpacing(d(4).toFloat(), 1f) })
    /**
     * Uppercasing with the Turkish locale maps i and ı by Turkish rules.
     */
    fun section(title: String) = body.addView(Theme.text(activity, title.uppercase(Locale.forLanguageTag("tr")), 11f, Theme.muted, true).apply { letterSpacing = .12f; setPadding(0, d(20), 0, d(10)) })
    /**
     * A custom view becomes the focus target only if it is focusable and nothing was chosen
     * earlier.
     */
    fun custom(view: View) { body.addView(view); if (first == null && view.isFocusable) first = view }
    fun item(title: String, subtitle: String = "", icon: String = "forward", dismiss: Boolean = true, action: () -> Unit): View {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(d(14), d(12), d(14), d(12)); minimumHeight = d(56); Theme.focus(this); contentDescription = title
            // With dismiss set, the dialog is dismissed before the action runs.
            setOnClickListener { if (dismiss) close(); action() }
            addView(Glyph(activity, icon, Theme.mint), LinearLayout.LayoutParams(d(22), d(22)))
            addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(d(14), 0, d(8), 0)
                addView(Theme.text(activity, title, 16f, Theme.ink, true))
                if (subtitle.isNotBlank()) addView(Theme.text(activity, subtitle, 12f, Theme.muted).apply { setPadding(0, d(5), 0, 0); maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        body.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = d(7) }); if (first == null) first = row
        return row
    }
    /**
     * Width is min(500 or 440 dp, screen width − 24 dp). For example, a 720 px screen at density 2
     * gives min(880, 672) = 672 px. Height is min(screen height − 28 dp, 650 dp). The window
     * attributes are set after dialog.show().
     */
    fun show() = apply { dialog.show(); dialog.window?.run { setBackgroundDrawableResource(android.R.color.transparent); addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); setDimAmount(.6f); setLayout(minOf(d(if (centered) 500 else 440), activity.resources.displayMetrics.widthPixels - d(24)), minOf(activity.resources.displayMetrics.heightPixels - d(28), d(650))); setGravity(if (centered) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL) }; body.post { first?.requestFocus() } }
    fun close() = dialog.dismiss()
    /**
     * Replaces the listener set in init, so it repeats the focus restore and then runs action. A
     * later call replaces the earlier action.
     */
    fun onClosed(action: () -> Unit) { dialog.setOnDismissListener { before?.takeIf { it.isAttachedToWindow }?.requestFocus(); action() } }
}
