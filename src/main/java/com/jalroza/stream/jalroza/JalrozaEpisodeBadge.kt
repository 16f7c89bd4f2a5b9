/*
 * Shows a small badge beside an episode button with the known cost, or a check mark once paid. The
 * badge is created once, placed in the button's LinearLayout parent, and found again by tag on
 * later calls. It is hidden when the data is blank or the cost is not positive.
 */
package com.jalroza.stream.jalroza

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

object JalrozaEpisodeBadge {
    private const val TAG = "jalroza_ep_badge"
    fun apply(btn: View, data: String?) {
        // A parent that is not a LinearLayout gets no badge.
        val parent = btn.parent as? LinearLayout ?: return
        var badge = parent.findViewWithTag<TextView>(TAG)
        val cost = JalrozaDownloadGate.knownCost
        if (data.isNullOrBlank() || cost <= 0) {
            badge?.visibility = View.GONE
            return
        }
        val ctx = parent.context
        val dp = ctx.resources.displayMetrics.density
        if (badge == null) {
            badge = TextView(ctx).apply {
                tag = TAG
                textSize = 12f
                val pad = (6 * dp).toInt()
                setPadding(pad, 0, pad, 0)
            }
            // Inserting at the button's index places the badge just before it.
            parent.addView(badge, parent.indexOfChild(btn))
        }
        badge.visibility = View.VISIBLE
        val paid = JalrozaDownloadGate.isPaid(data)
        badge.text = if (paid) "✓" else cost.toString()
        badge.setTextColor(if (paid) 0xFF2E9E5B.toInt() else jalrozaAccent(ctx))
    }
}
