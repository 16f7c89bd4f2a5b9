/*
 * Fills the full bounds with a rounded fixed-colour shape. While focused, it adds two accent
 * outlines: a wide faint one and a thin bright one, both with alpha pulsing on a sine of the
 * clock. setFocused switches this mode and redraws. Only the focused branch reschedules itself
 * every 40 ms, so after focus is lost the animation stops at the next redraw.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.sin

/** Themed border for opaque inputs — accent when focused, a soft breathing pulse
 *  on a self-ticking loop. */
class InputGlow(private val accent: Int, private val rad: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private var focused = false
    private val tick = Runnable { invalidateSelf() }

    fun setFocused(f: Boolean) { focused = f; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val b: Rect = bounds
        if (b.width() <= 0 || b.height() <= 0) return
        // Scale unit from the corner radius: rad 22 gives s = 1, so the outlines are 5 px and 2 px
        // wide.
        val s = rad / 22f
        paint.reset(); paint.isAntiAlias = true; paint.color = 0xFF26262B.toInt()
        box.set(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat())
        canvas.drawRoundRect(box, rad, rad, paint)
        if (focused) {
            // Pulse runs from 0 to 1, with a period of 2π·0.38 s, about 2.4 s.
            val pulse = (0.5f + 0.5f * sin(SystemClock.uptimeMillis() / 380.0).toFloat())
            paint.style = Paint.Style.STROKE; paint.color = accent
            // Outer alpha ranges from 40 to 100.
            paint.strokeWidth = 5f * s; paint.alpha = (40 + 60 * pulse).toInt()
            // Each box is inset by half its stroke width, so the outer edge of the stroke meets
            // the bounds.
            box.set(b.left + 2.5f * s, b.top + 2.5f * s, b.right - 2.5f * s, b.bottom - 2.5f * s)
            canvas.drawRoundRect(box, rad, rad, paint)
            paint.color = accent
            // Inner alpha ranges from 170 to 255, keeping the thin line always strong.
            paint.strokeWidth = 2f * s; paint.alpha = (170 + 85 * pulse).toInt()
            box.set(b.left + 1f * s, b.top + 1f * s, b.right - 1f * s, b.bottom - 1f * s)
            canvas.drawRoundRect(box, rad, rad, paint)
            // Ticks are only scheduled while focused, and the old tick is removed first so they do
            // not pile up.
            unscheduleSelf(tick)
            scheduleSelf(tick, SystemClock.uptimeMillis() + 40L)
        }
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
