/*
 * A custom View that draws one named icon from a fixed set of stroked line shapes, laid out on a
 * 24-unit square and scaled to fit the view. Any name outside that set is drawn as its first
 * character in filled text. The glyph and tint fields are read on every draw, so a new value shows
 * up the next time the view is drawn.
 */
package com.belralia.pofidik.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View

// Small vector icons stroked on a 24x24 grid; unknown names fall back to their first letter.
class Glyph(context: Context, var glyph: String, var tint: Int = Theme.ink) : View(context) {
    /**
     * One Paint is reused across draws, so every style setting that a branch changes has to be set
     * again at the start of each draw.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // The side of the drawing square is the smaller of the inner width and inner height; for
        // example, a 100x60 view with 10 padding on each side gives min(80, 40) = 40.
        val s = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // The square is centred in the whole view, and each grid unit becomes s/24 pixels; with s
        // = 40 the offset is (30, 10) and the scale is about 1.67.
        c.save(); c.translate((width - s)/2f, (height - s)/2f); c.scale(s/24f, s/24f)
        p.color = tint; p.strokeWidth = 1.7f; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // STROKE is set again here because the "menu" branch and the fallback branch leave the
        // shared Paint in FILL.
        p.style = Paint.Style.STROKE
        fun ln(x1: Float,y1: Float,x2: Float,y2: Float){ c.drawLine(x1,y1,x2,y2,p) }
        // Names must match exactly, and "forward" and "go" share one arrow.
        when (glyph) {
            "back" -> { ln(15f,5f,8f,12f); ln(8f,12f,15f,19f) }
            "forward","go" -> { ln(9f,5f,16f,12f); ln(16f,12f,9f,19f) }
            "reload" -> { c.drawArc(4f,4f,20f,20f, 40f, 290f, false, p); ln(20f,3f,20f,9f); ln(14f,9f,20f,9f) }
            "home" -> { val a=Path(); a.moveTo(3f,10f); a.lineTo(12f,3f); a.lineTo(21f,10f); a.moveTo(6f,8f); a.lineTo(6f,21f); a.lineTo(18f,21f); a.lineTo(18f,8f); c.drawPath(a,p) }
            "plus" -> { ln(12f,5f,12f,19f); ln(5f,12f,19f,12f) }
            "minus" -> ln(5f,12f,19f,12f)
            "close" -> { ln(6f,6f,18f,18f); ln(18f,6f,6f,18f) }
            "check" -> { ln(4f,12f,9f,17f); ln(9f,17f,20f,6f) }
            "tabs" -> { c.drawRoundRect(5f,5f,21f,21f,3f,3f,p); ln(3f,16f,3f,3f); ln(3f,3f,16f,3f) }
            "video" -> { c.drawRoundRect(2f,5f,22f,20f,3f,3f,p); val a=Path(); a.moveTo(10f,9f); a.lineTo(16f,12.5f); a.lineTo(10f,16f); a.close(); c.drawPath(a,p) }
            "game" -> { c.drawRoundRect(2f,6f,22f,19f,5f,5f,p); ln(5f,12f,11f,12f); ln(8f,9f,8f,15f); c.drawCircle(16f,10f,1f,p); c.drawCircle(19f,14f,1f,p) }
            "fullscreen" -> { ln(3f,9f,3f,3f); ln(3f,3f,9f,3f); ln(15f,3f,21f,3f); ln(21f,3f,21f,9f); ln(3f,15f,3f,21f); ln(3f,21f,9f,21f); ln(15f,21f,21f,21f); ln(21f,21f,21f,15f) }
            "menu" -> { p.style=Paint.Style.FILL; listOf(5f,12f,19f).forEach{ c.drawCircle(12f,it,1.6f,p) } }
            "settings" -> { c.drawCircle(12f,12f,4f,p); c.drawCircle(12f,12f,8f,p); repeat(8){ i -> val an=i*Math.PI/4; ln(12f+8f*Math.cos(an).toFloat(),12f+8f*Math.sin(an).toFloat(),12f+11f*Math.cos(an).toFloat(),12f+11f*Math.sin(an).toFloat()) } }
            "history" -> { c.drawCircle(12f,12f,9f,p); ln(12f,6f,12f,12f); ln(12f,12f,17f,14f) }
            "download" -> { ln(12f,3f,12f,15f); ln(7f,10f,12f,15f); ln(12f,15f,17f,10f); ln(4f,17f,4f,21f); ln(4f,21f,20f,21f); ln(20f,21f,20f,17f) }
            "mic" -> { c.drawRoundRect(9f,3f,15f,15f,3f,3f,p); c.drawArc(6f,8f,18f,19f,0f,180f,false,p); ln(12f,19f,12f,22f); ln(9f,22f,15f,22f) }
            "shield" -> { val a=Path(); a.moveTo(12f,2f); a.lineTo(21f,6f); a.lineTo(19f,16f); a.lineTo(12f,22f); a.lineTo(5f,16f); a.lineTo(3f,6f); a.close(); c.drawPath(a,p) }
            "search" -> { c.drawCircle(10f,10f,6f,p); ln(15f,15f,21f,21f) }
            "star" -> { val a=Path(); repeat(10){ i -> val rr = if(i%2==0) 10.0 else 4.5; val an = (-90 + i*36) * Math.PI/180.0
                // Even steps sit on the outer radius of 10 and odd steps on the inner radius of
                // 4.5, every 36 degrees from -90; so i = 0 gives the top point (12, 2).
                val x = 12f + (rr*Math.cos(an)).toFloat(); val y = 12f + (rr*Math.sin(an)).toFloat()
                if(i==0) a.moveTo(x,y) else a.lineTo(x,y) }; a.close(); c.drawPath(a,p) }
            "pointer" -> { val a=Path(); a.moveTo(5f,3f); a.lineTo(19f,13f); a.lineTo(13f,14f); a.lineTo(10f,21f); a.close(); c.drawPath(a,p) }
            else -> { p.style=Paint.Style.FILL; p.textSize=17f; p.typeface=Typeface.create("sans-serif-medium", Typeface.NORMAL); p.textAlign=Paint.Align.CENTER; c.drawText(glyph.take(1), 12f, 18f, p) }
        }
        // Restoring the canvas undoes the translation and scale, so they don't affect anything
        // drawn on the canvas afterwards.
        c.restore()
    }
}
