package com.jalroza.stream.jalroza

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

/** Pulsing live dot. A 1.6s ValueAnimator loop: a solid red core plus a red ring that expands
 *  to 13dp while fading over [0,0.7], then nothing over [0.7,1]. Only runs while attached to the window. */
internal class PulseDot(ctx: Context) : View(ctx) {
    private val d = ctx.resources.displayMetrics.density
    private val mg = 0xFFFF4B4B.toInt()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var t = 0f                      // 0..1 over the 1.6s loop
    private var anim: ValueAnimator? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val a = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { t = it.animatedValue as Float; invalidate() }
        }
        // Kept so onDetachedFromWindow can cancel it; an INFINITE animator left running would keep
        // invalidating a detached view.
        anim = a; a.start()
    }
    override fun onDetachedFromWindow() { anim?.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // [0,0.7]: ring expands 4dp→13dp while fading 0.7→0; [0.7,1]: no ring
        if (t < 0.7f) {
            val u = t / 0.7f
            // Example: at t=0.35, u=0.5, so the radius is 8.5dp, which is 17px at density 2.
            val r = (4 + (13 - 4) * u) * d                 // ring radius in px
            val a = 0.7f * (1f - u)                        // 0.7 → 0
            p.color = mg; p.alpha = (a * 255).toInt()
            c.drawCircle(cx, cy, r, p)
        }
        // The alpha must go back to 255 because the ring step may have left it lower on the shared
        // paint.
        p.color = mg; p.alpha = 255                         // solid core
        c.drawCircle(cx, cy, 4 * d, p)
    }
}
