/*
 * Draws a crosshair over the WebView and drives it from remote input: move steps 18dp at a time,
 * moveBy shifts it within the WebView's bounds, and click taps at the cursor.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

class RemotePointer(c: Context, private val web: () -> WebView) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var px = 300f; private var py = 180f

    init {
        // Set so the overlay does not take focus or appear to accessibility services.
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(c: Canvas) {
        paint.color = Theme.mint; paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
        c.drawCircle(px, py, 12f, paint)
        c.drawLine(px - 17f, py, px + 17f, py, paint); c.drawLine(px, py - 17f, px, py + 17f, paint)
    }

    fun move(direction: String) {
        val s = Theme.dp(context, 18)
        when (direction) { "left" -> px -= s; "right" -> px += s; "up" -> py -= s; "down" -> py += s }
        // Within 20px of the bottom or top, the page scrolls by 70px and the cursor stays pinned
        // at that edge.
        if (py > height - 20) { web().scrollBy(0, 70); py = height - 20f }
        if (py < 20f) { web().scrollBy(0, -70); py = 20f }
        // Horizontal position is clamped to this view's width, unlike moveBy, which uses the
        // WebView's size.
        px = px.coerceIn(0f, width.toFloat())
        invalidate()
    }

    fun moveBy(dx: Float, dy: Float) {
        val maxX = (web().width - 1).coerceAtLeast(0)
        val maxY = (web().height - 1).coerceAtLeast(0)
        px = (px + dx).coerceIn(0f, maxX.toFloat())
        py = (py + dy).coerceIn(0f, maxY.toFloat())
        invalidate()
    }

    fun click() {
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0)
        // The UP is stamped 40ms after the DOWN; both events are recycled once dispatched.
        val up = MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, px, py, 0)
        web().dispatchTouchEvent(down); web().dispatchTouchEvent(up)
        down.recycle(); up.recycle()
    }
}
