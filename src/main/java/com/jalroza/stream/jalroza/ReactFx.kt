package com.jalroza.stream.jalroza

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** A shared emoji-reaction burst: 6 emoji drift up + fade from [anchor], and the anchor pops.
 *  The overlay is taken from the anchor's root view; if that is not a ViewGroup nothing happens. */
object ReactFx {
    fun burst(anchor: View, emoji: String) {
        val act = anchor.rootView as? ViewGroup ?: return
        val overlay = act.overlay
        // The overlay belongs to the root view, so the emoji are placed with window coordinates.
        val loc = IntArray(2); anchor.getLocationInWindow(loc)
        val d = anchor.resources.displayMetrics.density
        // Cancelling and resetting scale makes a rapid repeat tap restart the pop from 1x instead
        // of compounding it.
        anchor.animate().cancel(); anchor.scaleX = 1f; anchor.scaleY = 1f
        anchor.animate().scaleX(1.35f).scaleY(1.35f).setDuration(110).withEndAction {
            anchor.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        }.start()
        repeat(6) { i ->
            val tv = TextView(anchor.context).apply { text = emoji; textSize = 18f                 // bigger floaty emoji
                // Overlay children are never laid out by a parent. Without this manual measure and
                // layout the view has zero size and draws nothing.
                measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                layout(0, 0, measuredWidth, measuredHeight) }
            val startX = loc[0] + anchor.width / 2f - tv.measuredWidth / 2f
            val startY = loc[1] + anchor.height / 2f - tv.measuredHeight / 2f
            tv.translationX = startX; tv.translationY = startY
            overlay.add(tv)
            // 6 emoji fan up — each drifts a sideways offset + rises,
            // so the burst reads as a spray, not one emoji over-drawn.
            val dx = ((i - 2.5f) * 14f + (Math.random().toFloat() - .5f) * 10f) * d
            val dy = -(60f + Math.random().toFloat() * 50f) * d
            // start apart in time so they drift up separately rather than stacking as one
            tv.animate().translationX(startX + dx).translationY(startY + dy).alpha(0f).scaleX(.6f).scaleY(.6f)
                .setStartDelay(i * 40L).setDuration(700).withEndAction { overlay.remove(tv) }.start()
        }
    }
}
