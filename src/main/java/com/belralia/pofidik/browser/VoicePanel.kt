/*
 * Shows a centered modal dialog that reports speech-recognition progress with a status label, the
 * recognized text, a level meter and, on error, retry and type-instead buttons. Callers drive it
 * through show, update and level. Any dismissal runs one listener, which clears pending timers,
 * resets isShowing, invokes cancel and returns focus. Every state change clears the handler's
 * delayed auto-close first.
 */
package com.belralia.pofidik.browser

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout

class VoicePanel(
    private val activity: Activity,
    private val cancel: () -> Unit,
    private val retry: () -> Unit,
    private val type: () -> Unit,
) {
    private val dialog = Dialog(activity)
    private val handler = Handler(Looper.getMainLooper())
    private val state = Theme.text(activity, VoiceState.LISTENING.label, 14f, Theme.mint, true)
    private val transcript = Theme.text(activity, "Seni dinliyorum…", 23f, Theme.ink, true)
    private val bars = LevelBars(activity)
    private val actions = LinearLayout(activity)
    /**
     * The view that was focused when show opened the dialog; focus goes back to it on dismissal
     * only if it is still attached.
     */
    private var previous: View? = null
    var isShowing = false
        private set

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(26), d(22), d(26), d(22))
            background = Theme.shape(activity, Theme.surface, 24)
        }
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(Glyph(activity, "mic", Theme.mint), LinearLayout.LayoutParams(d(24), d(24)))
        header.addView(state, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            leftMargin = d(12)
        })
        header.addView(Theme.icon(activity, "close", "Dinlemeyi kapat") { hide() })
        box.addView(header)

        box.addView(transcript, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = d(18)
            bottomMargin = d(12)
        })
        box.addView(bars, LinearLayout.LayoutParams(-1, d(38)))

        actions.addView(
            Theme.button(activity, "Tekrar dene", true) { retry() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = d(8) })
        actions.addView(
            Theme.button(activity, "Yazarak söyle") { hide(); type() },
            LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(actions)

        dialog.setContentView(box)
        dialog.setOnDismissListener {
            handler.removeCallbacksAndMessages(null)
            // This is reset here as well as in hide, because a back press or a touch outside also
            // dismisses the dialog.
            isShowing = false
            cancel()
            previous?.takeIf { it.isAttachedToWindow }?.requestFocus()
        }
    }

    private fun d(value: Int) = Theme.dp(activity, value)

    fun show() {
        handler.removeCallbacksAndMessages(null)
        // A repeated show while open keeps the saved focus and the window setup, but it still
        // resets the panel to listening.
        if (!isShowing) {
            previous = activity.currentFocus
            dialog.show()
            isShowing = true
            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                // Caps the width at 520 dp with 16 dp left on each side; a 360 dp wide screen
                // gives 328 dp.
                setLayout(minOf(d(520), activity.resources.displayMetrics.widthPixels - d(32)),
                    WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
                setDimAmount(0.32f)
            }
        }
        update(VoiceState.LISTENING, "Seni dinliyorum…")
    }

    fun update(value: VoiceState, text: String = "") {
        handler.removeCallbacksAndMessages(null)
        state.text = value.label
        state.setTextColor(if (value == VoiceState.ERROR) Theme.violet else Theme.mint)
        // Blank text keeps the previous transcript, so a state-only update leaves the last words
        // visible.
        if (text.isNotBlank()) transcript.text = text
        // The action buttons show only in the error state.
        actions.visibility = if (value == VoiceState.ERROR) View.VISIBLE else View.GONE
        bars.visibility = if (value == VoiceState.LISTENING || value == VoiceState.HEARD) View.VISIBLE else View.GONE
        // Moves focus to the retry button, the first child of actions.
        if (value == VoiceState.ERROR) actions.getChildAt(0).requestFocus()
        // Closes after one second unless a later show, update or hide clears the handler first.
        if (value == VoiceState.DONE) handler.postDelayed({ hide() }, 1_000)
    }

    fun level(value: Float) {
        bars.level = value
        bars.invalidate()
    }

    fun hide() {
        handler.removeCallbacksAndMessages(null)
        dialog.dismiss()
        isShowing = false
    }

    private class LevelBars(context: Context) : View(context) {
        var level = 0f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { color = Theme.mint }

        override fun onDraw(canvas: Canvas) {
            val count = 11
            val w = Theme.dp(context, 4).toFloat()
            repeat(count) { index ->
                val falloff = 1f - kotlin.math.abs(count / 2 - index) / 7f
                val minimum = 8f
                // Level is clamped to 0..12 and scaled in dp: at 12 the middle bar is 8 + 21.6 =
                // 29.6 dp tall, the outer ones about 14.2 dp.
                val barHeight = (minimum + level.coerceIn(0f, 12f) * 1.8f * falloff) * resources.displayMetrics.density
                // Bars sit 2.2 widths apart, 8.8 dp, with the left edge of the middle bar at the
                // view's horizontal center.
                val left = width / 2f + (index - count / 2) * w * 2.2f
                canvas.drawRoundRect(left, height / 2f - barHeight / 2f, left + w, height / 2f + barHeight / 2f, w, w, paint)
            }
        }
    }
}
