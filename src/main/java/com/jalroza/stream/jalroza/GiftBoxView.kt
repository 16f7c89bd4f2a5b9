/*
 * Draws a gift box whose appearance is driven entirely by `open`, and setting `open` triggers a
 * redraw. At open > 0 a gold radial glow is painted first, then the box body and its vertical
 * ribbon. The lid, ribbon strip and bow are drawn inside save/restore, rotated and lifted in
 * proportion to `open`. Above 0.2, eight sparkles spread outward and fade. All geometry is
 * proportional to the view's width and height, plus a few dp offsets.
 */
package com.jalroza.stream.jalroza

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

import androidx.core.graphics.ColorUtils

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// Vector gift box: the lid lifts and a radial glow blooms as [open] goes
// from 0 to 1.
@SuppressLint("ViewConstructor")
class GiftBoxView(c: Context, private val gold: Int) : View(c) {
    /**
     * Any assignment, including one from an animator, repaints the box.
     */
    var open = 0f
        set(v) { field = v; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val d = resources.displayMetrics.density
        if (open > 0f) {
            val r = max(w, h) * 0.6f
            // The glow radius grows from 0.4r to 1.4r as open goes from 0 to 1, while the centre
            // alpha falls from 200 to 100.
            paint.shader = RadialGradient(w / 2f, h * 0.45f, r * (0.4f + open),
                ColorUtils.setAlphaComponent(gold, (200 * (1f - open * 0.5f)).toInt()),
                Color.TRANSPARENT, Shader.TileMode.CLAMP)
            cv.drawRect(0f, 0f, w, h, paint)
            // Clearing the shader is required, because the shapes that follow are filled with a
            // plain colour.
            paint.shader = null
        }
        // The body is 62% of the width, centred, with its top at 42% of the height; bt is also
        // where the lid rests.
        val bw = w * 0.62f; val bl = (w - bw) / 2f; val bt = h * 0.42f
        paint.color = 0xFFD81F2A.toInt()                 // body
        rect.set(bl, bt, bl + bw, h * 0.94f)
        cv.drawRoundRect(rect, 4f * d, 4f * d, paint)
        paint.color = gold                               // ribbon (vertical)
        cv.drawRect(w / 2f - 3f * d, bt, w / 2f + 3f * d, h * 0.94f, paint)
        cv.save()
        // At open=1 the lid pivots −18° about its lower-left corner and is then lifted by 28% of
        // the height.
        cv.rotate(-18f * open, bl, bt)                   // lid lifts on open
        cv.translate(0f, -(open * h * 0.28f))
        paint.color = 0xFFB0141E.toInt()                 // lid
        rect.set(bl - 3f * d, bt - h * 0.13f, bl + bw + 3f * d, bt)
        cv.drawRoundRect(rect, 3f * d, 3f * d, paint)
        paint.color = gold
        cv.drawRect(w / 2f - 3f * d, bt - h * 0.13f, w / 2f + 3f * d, bt, paint)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 2.6f * d  // bow
        // The bow is two 10dp-wide loops, one on each side of centre, sitting on the lid's top
        // edge.
        cv.drawOval(RectF(w / 2f - 11f * d, bt - h * 0.13f - 9f * d,
            w / 2f - 1f * d, bt - h * 0.13f + 1f * d), paint)
        cv.drawOval(RectF(w / 2f + 1f * d, bt - h * 0.13f - 9f * d,
            w / 2f + 11f * d, bt - h * 0.13f + 1f * d), paint)
        paint.style = Paint.Style.FILL
        // Restoring here keeps the sparkles out of the lid's rotation.
        cv.restore()
        if (open > 0.2f) {                               // sparkle
            paint.color = gold
            for (i in 0 until 8) {
                // Eight directions spaced 45° apart, starting straight up from the lid line.
                val a = Math.toRadians(i * 45.0 - 90.0)
                // The ring starts at open 0.2 and reaches 0.4w at open 1. For example, at w=100
                // and open=0.6, rr=20 and alpha=102.
                val rr = (w * (open - 0.2f) * 0.5f).toDouble()
                paint.alpha = (255 * (1f - open)).toInt().coerceIn(0, 255)
                cv.drawCircle((cos(a) * rr).toFloat() + w / 2f,
                    (sin(a) * rr).toFloat() + bt, 2.2f * d, paint)
            }
            // The alpha is restored because the shared Paint is reused on the next frame.
            paint.alpha = 255
        }
    }
}
