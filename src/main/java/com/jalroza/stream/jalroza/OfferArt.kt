package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * The animated offer stage: routes each scene to its scene pack, drawn
 * with the elapsed time in seconds. Any drawing failure is swallowed.
 */
internal class OfferArt(c: Context, private val scene: String) : View(c) {

    /**
     * The clock starts at construction, not when the view is attached.
     */
    private val start = System.currentTimeMillis()
    private val dens = c.resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Elapsed seconds, e.g. 2500ms gives 2.5.
        val t = (System.currentTimeMillis() - start) / 1000f
        val w = width.toFloat()
        val h = height.toFloat()
        // Returns before the next frame is scheduled, so animation resumes only on a later
        // invalidation.
        if (w <= 0 || h <= 0) return
        try {
            // Any scene not listed, including unknown names, goes to pack C.
            when (scene) {
                // Pack A
                "midnight", "blackout", "eidi", "haunted", "ramadan" ->
                    OfferScenesA.draw(scene, canvas, w, h, t, dens)
                // Pack B
                "boarding", "scratch", "wheel", "sixer", "news" ->
                    OfferScenesB.draw(scene, canvas, w, h, t, dens)
                // Pack C
                else -> OfferScenesC.draw(scene, canvas, w, h, t, dens)
            }
        } catch (_: Throwable) {}
        // Keep the clock running only while attached.
        if (isAttachedToWindow) postInvalidateOnAnimation()
    }
}
