package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * JALROZA theme — an info panel: one bordered "slate" of label/value rows,
 * themed to the active theme's accent and mono font.
 */
object JalrozaSlate {
    private const val TAG = "jalroza_slate"

    /**
     * Falls back to fb when the active theme does not define attribute a.
     */
    private fun attr(c: Context, a: Int, fb: Int): Int {
        val tv = TypedValue()
        return if (c.theme.resolveAttribute(a, tv, true)) tv.data else fb
    }

    /** Attach (or refresh) a slate of rows into [parent] right after [anchor]. Blank values skipped. */
    fun attach(parent: ViewGroup?, anchor: View?, rows: List<Pair<String, String>>) {
        if (parent == null || anchor == null) return
        // Dropping any earlier slate first means repeated calls refresh the panel instead of
        // stacking copies.
        parent.findViewWithTag<View>(TAG)?.let { parent.removeView(it) }
        val clean = rows.filter { !it.second.isNullOrBlank() }
        // This returns only after the old slate is removed, so an all-blank list clears the panel.
        if (clean.isEmpty()) return

        val ctx = parent.context
        val dp = ctx.resources.displayMetrics.density
        val box = LinearLayout(ctx).apply {
            tag = TAG
            orientation = LinearLayout.VERTICAL
            // Sizes are dp scaled by density and truncated; at density 2.0, 14dp gives 28px.
            val px = (14f * dp).toInt()
            val py = (10f * dp).toInt()
            setPadding(px, py, px, py)
            background = GradientDrawable().apply {
                cornerRadius = 14f * dp
                setStroke((1f * dp).toInt(), jalrozaAccent(ctx))
            }
        }
        for ((k, v) in clean) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                val rp = (4f * dp).toInt(); setPadding(0, rp, 0, rp)
            }
            val key = TextView(ctx).apply {
                text = k.uppercase()
                textSize = tvTs(11f)
                setTextColor(attr(ctx, com.jalroza.stream.R.attr.grayTextColor, 0xFF999999.toInt()))
                JalrozaType.mono(this)
                // Size is set again after mono() so 11f is the final value.
                textSize = tvTs(11f)
                background = null; setPadding(0, 0, 0, 0)
            }
            val value = TextView(ctx).apply {
                text = v
                textSize = 13f
                setTextColor(attr(ctx, com.jalroza.stream.R.attr.textColor, 0xFFFFFFFF.toInt()))
            }
            // A fixed 84dp key column keeps values aligned; the value takes the remaining width
            // via weight 1.
            row.addView(key, LinearLayout.LayoutParams((84f * dp).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
            row.addView(value, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            box.addView(row)
        }
        val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val m = (8f * dp).toInt(); lp.setMargins(0, m, 0, m)
        // Insert the slate right after the anchor; if the anchor isn't a direct
        // child (indexOfChild returns -1), append it at the end instead.
        val idx = parent.indexOfChild(anchor)
        parent.addView(box, if (idx >= 0) idx + 1 else parent.childCount, lp)
    }
}
