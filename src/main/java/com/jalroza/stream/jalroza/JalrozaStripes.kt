/*
 * Draws full-height vertical bands from the left edge to the right edge, alternating between the A
 * and B color/width pairs and clipping the last band at the right edge. It then overlays a
 * gradient from transparent to dark across the bottom 35% of the bounds. The level set through
 * setAlpha scales each band's own color alpha.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * Vertical stripes of two alternating colors and widths, plus a dark gradient band
 * over the bottom 35% of the bounds.
 */
class JalrozaStripes(
    private val colorA: Int,
    private val colorB: Int,
    private val widthA: Float,
    private val widthB: Float,
) : Drawable() {

    private val paint = Paint()
    /**
     * Kept apart from paint.alpha because draw overwrites paint.alpha for every band.
     */
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        val b = bounds
        var x = b.left.toFloat()
        var toggle = 0
        while (x < b.right) {
            paint.color = if (toggle == 0) colorA else colorB
            // Scales the color's alpha by the drawable alpha; for example, color alpha 255 with
            // drawAlpha 128 gives 255*128/255 = 128.
            paint.alpha = Color.alpha(paint.color) * drawAlpha / 255
            val w = if (toggle == 0) widthA else widthB
            canvas.drawRect(x, b.top.toFloat(), min(x + w, b.right.toFloat()), b.bottom.toFloat(), paint)
            x += w
            toggle = toggle xor 1
        }
        // Bottom darkening band.
        paint.shader = LinearGradient(
            0f, b.bottom - b.height() * 0.35f, 0f, b.bottom.toFloat(),
            0x00000000, 0x99000000.toInt(), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(b, paint)
        // Cleared so that the next draw paints its bands in solid colors rather than through the
        // gradient.
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) { drawAlpha = alpha; paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = android.graphics.PixelFormat.OPAQUE
}
