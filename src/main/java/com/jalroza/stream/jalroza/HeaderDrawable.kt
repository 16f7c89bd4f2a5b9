/*
 * Paints an animated header background clipped to a shape whose two bottom corners are rounded by
 * rad. It draws a solid base, an accent diagonal wash, two glow orbs whose centres swing sideways
 * on sine waves, fourteen twinkling dots and a sliding gradient strip along the bottom edge. Every
 * moving value comes from the uptime clock, read once per draw. Each draw queues an invalidation
 * about 40 ms ahead, so frames keep coming for as long as a callback host keeps redrawing it.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.core.graphics.ColorUtils
import kotlin.math.abs
import kotlin.math.sin

/** Hero header — drifting glow orbs, gradient sheen and twinkling
 *  stars, all on a self-ticking loop. */
class HeaderDrawable(private val accent: Int, private val rad: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private val box = RectF()
    private val matrix = Matrix()
    /**
     * Posted by draw and removed before each repost, so repeated draws leave at most one pending
     * tick.
     */
    private val tick = Runnable { invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val b: Rect = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        if (w <= 0f || h <= 0f) return
        // Size unit taken from the corner radius: rad 18 gives t = 1 px, so dots are 1 or 1.6 px
        // and the bottom strip is 2 px tall.
        val t = rad / 18f
        val now = SystemClock.uptimeMillis().toDouble()

        canvas.save()
        // After this translate, all later drawing uses local 0..w by 0..h coordinates.
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        box.set(0f, 0f, w, h)
        // The radii array holds x/y pairs clockwise from top-left, so only the bottom-right and
        // bottom-left corners are rounded.
        clip.reset(); clip.addRoundRect(box, floatArrayOf(0f, 0f, 0f, 0f, rad, rad, rad, rad), Path.Direction.CW)
        canvas.clipPath(clip)

        // base
        paint.reset(); paint.isAntiAlias = true; paint.color = 0xFF140B09.toInt()
        canvas.drawRect(0f, 0f, w, h, paint)
        // diagonal sheen
        paint.shader = LinearGradient(0f, 0f, w, h, ColorUtils.setAlphaComponent(accent, 70), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        // drifting left orb
        var cx = w * (0.20f + 0.15f * sin(now / 2600.0).toFloat())
        var cy = h * 0.20f
        paint.shader = RadialGradient(cx, cy, w * 0.55f, ColorUtils.setAlphaComponent(accent, 110), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        // drifting right orb
        cx = w * (0.85f - 0.15f * sin(now / 3300.0).toFloat())
        cy = h * 0.90f
        paint.shader = RadialGradient(cx, cy, w * 0.50f, 0x88B0141E.toInt(), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.shader = null

        // deterministic sparkle stars
        repeat(14) { i ->
            val seed = (i * 67) % 100
            val sx = w * (seed / 100f)
            val sy = h * (((i * 37) % 100) / 100f)
            // Alpha runs from 30 (0.15·200) to 200, and the i·1.7 phase offset keeps the stars
            // from pulsing together.
            val tw = ((0.15 + 0.85 * abs(sin(now / 900.0 + i * 1.7))) * 200.0).toInt()
            // Places that alpha in the top byte over white.
            paint.color = (tw shl 24) or 0xFFFFFF
            val r = t * (if (i % 3 == 0) 1.6f else 1.0f)
            canvas.drawCircle(sx, sy, r, paint)
        }
        // shimmer bar
        val shader = LinearGradient(0f, 0f, w * 1.5f, 0f,
            intArrayOf(0x00000000, accent, 0xFFFFFFFF.toInt(), accent, 0x00000000),
            null, Shader.TileMode.MIRROR)
        // Wraps every 4 s from 0 to 3w. The mirrored gradient repeats every 1.5w, so the band
        // appears to slide continuously.
        val drift = ((now % 4000.0) / 4000.0).toFloat() * w * 3f
        matrix.setTranslate(drift, 0f)
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        // The strip is 2t tall and sits on the bottom edge, inside the rounded clip.
        canvas.drawRect(0f, h - t * 2f, w, h, paint)
        canvas.restore()

        // loop
        unscheduleSelf(tick)
        scheduleSelf(tick, SystemClock.uptimeMillis() + 40L)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
