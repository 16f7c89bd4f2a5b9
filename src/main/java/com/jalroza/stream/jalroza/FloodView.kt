/*
 * Animates tap ripples. Each add() appends a Ripple and starts its own 1s animator. That animator
 * writes the ripple's progress and invalidates the view, and it removes the ripple when it ends.
 * onDraw paints every ripple still in the list, so several waves can overlap.
 */
package com.jalroza.stream.jalroza

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import androidx.annotation.ColorInt

// Vote ripple: a single concentric wave expanding from the tap point and
// fading out over 1s. Each add() starts its own wave.
@SuppressLint("ViewConstructor")
internal class FloodView(ctx: Context) : View(ctx) {
    private class Ripple(val x: Float, val y: Float, val color: Int) {
        var progress = 0f
    }
    /**
     * Both the animator callbacks and onDraw use this list. Ripples are removed only when their
     * animator ends.
     */
    private val list = mutableListOf<Ripple>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = ctx.resources.displayMetrics.density
    fun add(x: Float, y: Float, @ColorInt color: Int) {
        val r = Ripple(x, y, color)
        list += r
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000L
            interpolator = android.view.animation.DecelerateInterpolator(1.4f)
            addUpdateListener { r.progress = it.animatedValue as Float; invalidate() }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: android.animation.Animator) {
                    list.remove(r); invalidate()
                }
            })
            start()
        }
    }
    override fun onDraw(c: Canvas) {
        for (r in list) {
            paint.color = r.color
            // The alpha falls linearly from 0.55·255 ≈ 140 at the start to 0 at the end.
            paint.alpha = ((1f - r.progress) * 0.55f).coerceIn(0f, 1f).times(255).toInt()
            // The radius grows to 600dp plus 1px. At progress 0.5, for example, it is 300dp + 1px;
            // the extra pixel keeps the radius positive at progress 0.
            c.drawCircle(r.x, r.y, density * 15f * 40f * r.progress + 1f, paint)
        }
    }
}
