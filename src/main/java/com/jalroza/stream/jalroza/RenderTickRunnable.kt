package com.jalroza.stream.jalroza

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnAttach
import kotlin.jvm.internal.Ref

internal class RenderTickRunnable(
    private val card: FrameLayout,
    private val blink: Ref.BooleanRef,
    private val dots: ArrayList<View>,
    private val starts: Long,
    private val stage: String,
    private val nums: ArrayList<TextView>,
    private val units: ArrayList<TextView>,
    private val sub: TextView,
    private val label: String,
    private val reserved: Int,
    private val timer: LinearLayout,
) : Runnable {
    override fun run() {
        // The loop stops once this render's content is replaced or the card leaves the window. A
        // card that is detached but still parented resumes when attached again.
        if (timer.parent?.parent !== card) return
        if (card.isAttachedToWindow.not()) { if (card.parent != null) card.doOnAttach { JalrozaPremiere.cardH.post(this) }; return }
        blink.element = !blink.element
        // Even and odd dots swap between full and dim alpha each tick, giving an alternating
        // blink.
        dots.forEachIndexed { i, d -> d.alpha = if ((i % 2 == 0) == blink.element) 1f else 0.3f }
        val remaining = starts - JalrozaPremiere.serverNow()
        when (stage) {
            "soon", "lobby" -> {
                // At zero the cache is dropped and the card reloaded. The return skips the repost,
                // so this loop ends.
                if (remaining <= 0) { JalrozaPremiere.cache = null; JalrozaPremiere.load(card); return }
                val cells = JalrozaPremiere.cells(remaining)
                // cells() must return at least three pairs.
                for (i in 0..2) { nums[i].text = cells[i].first; units[i].text = cells[i].second }
                sub.text = "$label  ·  $reserved seats reserved"
            }
            else -> {
                // Live or ended: hide the countdown and show only the status line.
                timer.visibility = View.GONE
                sub.text = if (stage == "live") "LIVE NOW · jump in at the current scene"
                           else "Tonight's premiere has ended. Rate it and vote for the next one."
            }
        }
        // The one-second repost also runs for live and ended cards.
        JalrozaPremiere.cardH.postDelayed(this, 1000)
    }
}
