/*
 * Paints a full-view backdrop: a flat Theme.bg fill, overlaid by a radial glow that fades back
 * into that same colour.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

class AmbientBackground(c: Context) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        c.drawColor(Theme.bg)
        // The glow centre sits at 70% width and 30% height, with a radius of 65% of the width; it
        // is rebuilt on every draw, so it follows size changes.
        paint.shader =
            RadialGradient(
                width * .7f,
                height * .3f,
                width * .65f,
                intArrayOf(Color.rgb(24, 48, 52), Theme.bg),
                null,
                Shader.TileMode.CLAMP,
            )
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        paint.shader = null
    }
}
