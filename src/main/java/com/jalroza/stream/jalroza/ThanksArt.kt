/*
 * Draws an endlessly looping celebration animation whose every phase comes from the seconds
 * elapsed since the view was created. Each frame draws a burst and confetti through OfferPaint
 * and, unless family is set, a pointed gold shape with red dots and a twinkling star that drops in
 * and then bobs. It reuses OfferPaint's shared path, fill and rect objects, so it resets or clears
 * them around its own use. Each frame requests the next one.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.abs
import kotlin.math.sin

class ThanksArt(c: Context, private val family: Boolean) : View(c) {
    private val start = System.currentTimeMillis()
    private val dens = c.resources.displayMetrics.density
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Elapsed seconds since construction; every animation phase below is derived from this one
        // value.
        val t = (System.currentTimeMillis() - start) / 1000f
        val w = width.toFloat(); val h = height.toFloat()
        // Returns before the redraw request at the end, so a view with no size does not keep
        // scheduling frames.
        if (w <= 0f || h <= 0f) return
        // Any exception thrown while drawing is swallowed, so the frame loop below still runs.
        runCatching {
            val a = OfferPaint.loop(t, 2.4f)
            OfferPaint.burst(canvas, w / 2f, h * 0.5f, h * 0.45f, a, 0xFFFFD66B.toInt(), dens)
            OfferPaint.confetti(canvas, w, h, t, dens, intArrayOf(0xFFFFD66B.toInt(), 0xFFE63946.toInt(), 0xFFFFF1C9.toInt()))
            if (!family) {
                // sc goes from 0 to 1 over the first 1.2 s, then stays at 1; for example, at t =
                // 0.6 the drop is 0.5 and the offset is -0.3h.
                val sc = (t / 1.2f).coerceAtMost(1f)
                val drop = (1f - sc)
                // Drop in from above, then bob gently once settled
                val bob = if (sc < 1f) -drop * h * 0.6f else sin(t * 2f) * 3f * dens
                // s sizes the whole shape from the view height; all the points below are multiples
                // of it.
                val s = h * 0.32f
                val cy = h * 0.55f + bob
                OfferPaint.glow(canvas, w / 2f, cy, s * 1.6f, 0xFFFFC840.toInt(), 0.35f)
                val p = OfferPaint.path.apply { reset()
                    moveTo(w / 2f - s, cy + s * 0.5f)
                    lineTo(w / 2f - s * 1.08f, cy - s * 0.5f)
                    lineTo(w / 2f - s * 0.45f, cy - s * 0.05f)
                    lineTo(w / 2f, cy - s * 0.8f)
                    lineTo(w / 2f + s * 0.45f, cy - s * 0.05f)
                    lineTo(w / 2f + s * 1.08f, cy - s * 0.5f)
                    lineTo(w / 2f + s, cy + s * 0.5f); close() }
                OfferPaint.fill.shader = LinearGradient(w / 2f - s, cy - s, w / 2f + s, cy + s, 0xFFFFE08A.toInt(), 0xFFC9962C.toInt(), Shader.TileMode.CLAMP)
                OfferPaint.fill.alpha = 255
                // The shader is cleared at once because the fill paint is shared and would
                // otherwise keep this gradient.
                canvas.drawPath(p, OfferPaint.fill); OfferPaint.fill.shader = null
                OfferPaint.rect.set(w / 2f - s, cy + s * 0.5f, w / 2f + s, cy + s * 0.72f)
                canvas.drawRoundRect(OfferPaint.rect, 3f * dens, 3f * dens, OfferPaint.color(0xFFC9962C.toInt()))
                canvas.drawCircle(w / 2f, cy + s * 0.1f, s * 0.12f, OfferPaint.color(0xFFC1121F.toInt()))
                canvas.drawCircle(w / 2f - s * 0.5f, cy + s * 0.28f, s * 0.08f, OfferPaint.color(0xFFC1121F.toInt()))
                canvas.drawCircle(w / 2f + s * 0.5f, cy + s * 0.28f, s * 0.08f, OfferPaint.color(0xFFC1121F.toInt()))
                OfferPaint.star4(canvas, w / 2f + s * 0.9f, cy - s * 0.7f, 6f * dens, 0xFFFFFFFF.toInt(), abs(sin(t * 3f)))
            }
        }
        // Drawing only continues while the view is attached, so a detached view stops animating.
        if (isAttachedToWindow) postInvalidateOnAnimation()
    }
}
