/*
 * Holds the dark palette and the builders for text, rounded backgrounds, icons and buttons used by
 * the panels. Sizes are given in dp and converted through dp(), and every focusable builder gives
 * focus its own look, so a remote user can see where focus is.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Dark TV palette and the small view builders that every panel shares. */
object Theme {
    val bg = Color.rgb(14, 20, 24)
    val surface = Color.rgb(26, 35, 42)
    val raised = Color.rgb(38, 52, 62)
    val ink = Color.rgb(238, 243, 246)
    val muted = Color.rgb(160, 176, 186)
    val mint = Color.rgb(94, 224, 184)
    val violet = Color.rgb(184, 146, 255)

    /**
     * Adding .5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + .5,
     * which is 5.
     */
    fun dp(c: Context, n: Int) = (n * c.resources.displayMetrics.density + .5f).toInt()

    /**
     * The radius is in dp; the stroke, when given, is always 2 dp wide.
     */
    fun shape(c: Context, fill: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(c, radius).toFloat()
        if (stroke != null) setStroke(dp(c, 2), stroke)
    }

    /**
     * Size is in sp, as the TextView textSize property takes it.
     */
    fun text(c: Context, text: String, size: Float, color: Int = ink, bold: Boolean = false) = TextView(c).apply {
        this.text = text; textSize = size; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    // Focused: raised with a mint outline; otherwise transparent, so focus always shows.
    private fun focusable(c: Context, normal: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(c, raised, 14, mint))
        addState(intArrayOf(android.R.attr.state_pressed), shape(c, raised, 14))
        addState(intArrayOf(), shape(c, normal, 14))
    }

    fun focus(v: View) { v.isFocusable = true; v.isClickable = true; v.background = focusable(v.context, surface) }

    /**
     * Cards: mint outline when focused, otherwise a raised-colour outline.
     */
    fun states(c: Context) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(c, raised, 12, mint))
        addState(intArrayOf(), shape(c, surface, 12, raised))
    }

    fun icon(c: Context, glyph: String, description: String, action: () -> Unit) = Glyph(c, glyph).apply {
        contentDescription = description; isFocusable = true; isClickable = true
        background = focusable(c, Color.TRANSPARENT)
        setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 10))
        layoutParams = LinearLayout.LayoutParams(dp(c, 44), dp(c, 44))
        setOnClickListener { action() }
    }

    /**
     * A primary button is mint with dark text; focus on either kind adds an ink outline.
     */
    fun button(c: Context, label: String, primary: Boolean = false, action: () -> Unit) = text(c, label, 16f, if (primary) bg else ink, true).apply {
        gravity = Gravity.CENTER; isFocusable = true; isClickable = true; minHeight = dp(c, 48)
        setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 10))
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(c, if (primary) mint else raised, 14, ink))
            addState(intArrayOf(), shape(c, if (primary) mint else surface, 14))
        }
        setOnClickListener { action() }
    }
}
