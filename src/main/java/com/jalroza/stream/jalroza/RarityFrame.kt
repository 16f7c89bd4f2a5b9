package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock

/** Decorates [inner] with a rarity-tinted rounded border, plus an animated shimmer sweep for
 *  tier 3 and above. The inner drawable draws first, the border strokes over it. [tier] 0 adds no stroke. */
class RarityFrame(
    private val inner: Drawable,
    private val tier: Int,
    private val rad: Float,
    private val gold: Int
) : Drawable(), Drawable.Callback {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val tick = Runnable { invalidateSelf() }

    /**
     * Routes the inner drawable's invalidation and scheduling through this frame, so its redraws
     * reach whatever hosts the frame.
     */
    init { inner.callback = this }

    override fun onBoundsChange(bounds: Rect) { inner.bounds = bounds }

    override fun draw(canvas: Canvas) {
        inner.draw(canvas)
        if (tier <= 0) return
        val b = bounds
        val unit = rad / 16f
        // stroke is inset by half its width so it stays inside the bounds
        val sw = unit * if (tier >= 3) 1.6f else 1.2f
        val ins = sw / 2f
        box.set(b.left + ins, b.top + ins, b.right - ins, b.bottom - ins)
        // reset() clears the anti-alias flag too, so it is set again here.
        paint.reset(); paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE; paint.strokeWidth = sw
        paint.color = LoungeRarity.color(tier, gold)
        canvas.drawRoundRect(box, rad, rad, paint)
        if (tier >= 3) {
            // a light shimmer sweeping across the border over a 2.6s cycle
            val w = b.width().toFloat()
            val t = (SystemClock.uptimeMillis() % 2600L) / 2600f
            // The centre travels from -0.7w to +1.7w over the cycle. With a half-width of 0.25w,
            // the highlight starts and ends fully outside the box.
            val cx = b.left + (t * 2.4f - 0.7f) * w
            val half = w * 0.25f
            paint.shader = LinearGradient(cx - half, 0f, cx + half, 0f,
                intArrayOf(0, 0xCCFFF1C9.toInt(), 0), null, Shader.TileMode.CLAMP)
            paint.strokeWidth = sw * 1.8f
            canvas.drawRoundRect(box, rad, rad, paint)
            paint.shader = null
            // Unscheduling first keeps one pending tick however often draw runs. The 40ms delay
            // gives about 25 redraws a second, and only while draw keeps being called.
            unscheduleSelf(tick)
            scheduleSelf(tick, SystemClock.uptimeMillis() + 40L)
        }
    }

    override fun invalidateDrawable(who: Drawable) = invalidateSelf()
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = scheduleSelf(what, `when`)
    override fun unscheduleDrawable(who: Drawable, what: Runnable) = unscheduleSelf(what)
    override fun setAlpha(alpha: Int) { inner.alpha = alpha }
    override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) { inner.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getPadding(padding: Rect): Boolean = false
}
