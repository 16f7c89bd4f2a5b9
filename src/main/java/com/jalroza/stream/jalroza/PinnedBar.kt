package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/**
 * Draws a pinned banner as a rounded, dark, accent-tinted card with a light shimmer sweeping
 * across it and an accent stripe on the left. Assigned backgrounds are ignored, so only this
 * drawing shows behind the text. Each onDraw clips to a rounded rectangle, paints its layers,
 * restores the canvas so the text is not clipped, and then asks for a redraw 40 ms later.
 */
class PinnedBar(c: Context) : TextView(c) {
    private val accent = jalrozaAccent(c)
    private val density = c.resources.displayMetrics.density
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val clip = Path()

    /**
     * Calls to set a background do nothing, so the custom surface in onDraw is all that shows.
     */
    override fun setBackground(background: Drawable?) {}

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn before the view has a size.
        if (w <= 0f || h <= 0f) return
        val t = (SystemClock.uptimeMillis() % 3500L).toFloat()
        box.set(0f, 0f, w, h)
        clip.reset()
        clip.addRoundRect(box, 12f * density, 12f * density, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)

        // Dim, accent-tinted surface.
        p.reset()
        p.isAntiAlias = true
        p.color = 0xFF1B130D.toInt()
        canvas.drawRect(0f, 0f, w, h, p)
        p.shader = LinearGradient(0f, 0f, w, 0f, ColorUtils.setAlphaComponent(accent, 60), ColorUtils.setAlphaComponent(accent, 0), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, p)

        // Periodic shimmer sweep
        val period = 3500f
        // The shimmer centre moves from -0.3w to 1.3w each 3500 ms, so the 0.24w-wide band starts
        // and ends fully off-card. For w = 1000 at t = 1750, tx is 800 - 300 = 500, the middle.
        val tx = (t % period) / period * (w * 1.6f) - w * 0.3f
        val sw = w * 0.12f
        p.shader = LinearGradient(tx - sw, 0f, tx + sw, 0f, intArrayOf(0x00000000, 0x33FFFFFF, 0x00000000), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, p)
        p.shader = null

        // Left accent stripe indicator
        p.color = accent
        canvas.drawRect(0f, 0f, 4f * density, h, p)

        // Restores before TextView draws its text, so the text is not limited by the rounded clip.
        canvas.restore()
        super.onDraw(canvas)
        postInvalidateDelayed(40)
    }
}
