/*
 * Paints a layered animated background in a single draw pass. The pass lays a solid fill, a
 * diagonal linear gradient, two radial glows, and finally 14 small circles. Each circle's position
 * and fade come from the current uptime and a fixed seed table. At the end of each pass the
 * drawable schedules its own next invalidation, so it keeps animating only while its host keeps
 * drawing it.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock

import androidx.core.graphics.ColorUtils

import kotlin.math.max
import kotlin.math.sin

// Dark ember backdrop: base fill, warm wash, two radial glows and 14 drifting
// embers; redraws itself every 50ms.
class EmberBackdrop : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The seeds are deterministic. Index 0 gives 0, and index 1 gives 7919 % 1000 = 919, which
     * becomes 0.919. Entries 0–13 set each ember's phase and horizontal position; entries 14–27
     * set its speed.
     */
    private val seeds = FloatArray(28) { (it * 7919 % 1000) / 1000f }
    private val tick = Runnable { invalidateSelf() }

    override fun draw(cv: Canvas) {
        val b = bounds
        val w = b.width().toFloat(); val h = b.height().toFloat()
        // With empty bounds nothing is drawn and nothing is rescheduled, so the animation pauses
        // until the next draw.
        if (w <= 0f || h <= 0f) return
        val t = SystemClock.uptimeMillis().toDouble()

        paint.shader = null
        paint.color = 0xFF0B0806.toInt()
        cv.drawRect(b, paint)
        paint.shader = LinearGradient(0f, 0f, w, h * 0.6f,
            intArrayOf(0x66420A10, 0x221A0D08, 0x00000000),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        cv.drawRect(b, paint)

        paint.shader = RadialGradient(w * 0.15f, h * 0.18f, w * 0.9f,
            0x55B0141EL.toInt(), 0x00000000, Shader.TileMode.CLAMP)
        cv.drawRect(b, paint)
        paint.shader = RadialGradient(w * 0.85f, h * 1.02f, w * 0.95f,
            0x40C98A2BL.toInt(), 0x00000000, Shader.TileMode.CLAMP)
        cv.drawRect(b, paint)
        paint.shader = null

        // Sizes and drift scale with height relative to 900px.
        val d = h / 900f
        for (i in 0 until 14) {
            // The cycle period is 26000/(seed+0.4) ms, which ranges from about 18.6s when the seed
            // is near 1 to 65s when it is 0. p is the fraction of that cycle.
            val p = ((t / (26000.0 / (seeds[i + 14] + 0.4f)) + seeds[i]) % 1.0).toFloat()
            val x = seeds[i] * w + (sin(t / 1800.0 + i) * 10.0 * d).toFloat()
            // As p goes from 0 to 1, y moves from 5% below the bottom edge to 5% above the top.
            val y = h * (1.05f - 1.1f * p)
            // sin(p·π) fades each ember in and back out over one rise. Every third ember peaks at
            // alpha 150; the rest peak at 90.
            val a = (sin(p * Math.PI) * (if (i % 3 == 0) 150 else 90)).toInt().coerceIn(0, 255)
            paint.color = ColorUtils.setAlphaComponent(if (i % 4 == 0) 0xFFFF6A2B.toInt() else 0xFFE9B949.toInt(), a)
            cv.drawCircle(x, y, (1.2f + seeds[(i + 5) % 28] * 1.4f) * max(d, 1f), paint)
        }
        // Removing any pending tick first keeps repeated draws from stacking callbacks.
        unscheduleSelf(tick)
        scheduleSelf(tick, SystemClock.uptimeMillis() + 50L)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity() = PixelFormat.OPAQUE
}
