/*
 * A TextView that paints an animated round emblem beneath its own text. Each frame has four
 * layers: an accent radial glow whose alpha breathes, a rotating sweep-gradient ring, a darkened
 * gradient disc and a white dot circling the edge. All motion comes from uptime read once per
 * frame. Each onDraw posts another invalidate 40 ms later, so the view keeps redrawing while it is
 * shown.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import kotlin.math.cos
import kotlin.math.sin

/** Animated brand logo drawn on a self-ticking loop: breathing glow, rotating bezel
 *  sweep, gradient orb body and an orbiting spark. */
class LogoView(c: Context) : TextView(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val accent = jalrozaAccent(c)
    private val density = c.resources.displayMetrics.density
    private val box = RectF()
    /**
     * Cached ring gradient, paired with lastWidth and lastHeight to detect size changes.
     */
    private var sweep: SweepGradient? = null
    private var lastWidth = 0f
    private var lastHeight = 0f
    /**
     * Drops any background, so only the painted layers appear behind the text.
     */
    override fun setBackground(background: Drawable?) {}

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val cx = w / 2f; val cy = h / 2f
        // The radius follows width only; on a non-square view, the discs track width while the
        // ring oval and the spark's vertical travel track height.
        val radius = w / 2f
        val now = SystemClock.uptimeMillis().toDouble()
        val pulse = (0.5f + 0.5f * sin(now / 500.0).toFloat()) // 0..1 breathing
        // Same RGB as accent with zero alpha, used as the fading end of each gradient.
        val clearAccent = ColorUtils.setAlphaComponent(accent, 0)

        // 1 — soft breathing glow behind the orb
        paint.reset(); paint.isAntiAlias = true
        // Glow alpha moves between 70 and 140 with the pulse. It stays solid to 55% of the radius,
        // then fades to clear at the edge.
        paint.shader = RadialGradient(cx, cy, radius,
            intArrayOf(ColorUtils.setAlphaComponent(accent, (70 + 70 * pulse).toInt()), clearAccent),
            floatArrayOf(0.55f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(cx, cy, radius, paint)

        // 2 — spark gradient slowly rotating around the bezel
        canvas.save(); canvas.rotate(((now / 9.0) % 360.0).toFloat(), cx, cy)
        paint.reset(); paint.isAntiAlias = true; paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * 2.5f
        // The gradient is rebuilt only when the size changes. Otherwise the cached one is reused
        // every frame.
        if (sweep == null || lastWidth != w || lastHeight != h) {
            // The centre baked into the gradient comes from the size alone, which is why checking
            // the size is enough to keep it valid.
            sweep = SweepGradient(cx, cy, intArrayOf(clearAccent, accent, Color.WHITE, clearAccent), null)
            lastWidth = w
            lastHeight = h
        }
        paint.shader = sweep
        // Inset 2.5 dp, the same as the stroke width, so the half of the stroke outside the path
        // stays within the view.
        box.set(density * 2.5f, density * 2.5f, w - density * 2.5f, h - density * 2.5f)
        canvas.drawOval(box, paint)
        canvas.restore()

        // 3 — the orb body (gradient fill)
        paint.reset(); paint.isAntiAlias = true
        paint.shader = LinearGradient(0f, 0f, w, h,
            ColorUtils.blendARGB(accent, Color.BLACK, 0.3f),
            ColorUtils.blendARGB(accent, Color.BLACK, 0.6f), Shader.TileMode.CLAMP)
        // The disc is 6 dp inside the glow radius, leaving the ring visible around it.
        canvas.drawCircle(cx, cy, radius - density * 6f, paint)

        // 4 — orbiting sparkle
        val a = (now / 650.0)
        paint.reset(); paint.isAntiAlias = true; paint.color = Color.WHITE
        val ox = cx + (cos(a) * (radius - density * 2.5f)).toFloat()
        // Vertical reach uses cy, so the spark follows the same ellipse as the ring on non-square
        // views.
        val oy = cy + (sin(a) * (cy - density * 2.5f)).toFloat()
        canvas.drawCircle(ox, oy, density * 2f, paint)

        // Text is drawn after the layers, so it sits on top of them.
        super.onDraw(canvas)
        // Queues the next frame, which keeps the animation running.
        postInvalidateDelayed(40)
    }
}
