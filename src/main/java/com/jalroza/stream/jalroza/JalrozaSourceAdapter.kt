/*
 * Shows each source entry as one list row. getView splits the entry string into a title, a quality
 * label and an optional tail, then builds a horizontal row with a monospace quality chip, a
 * one-line title that takes the remaining width, and an optional tail chip. The small helpers turn
 * dp into pixels, build rounded backgrounds and look up the warning red. convertView is never
 * reused, so each call builds a new view tree. wrap copies the entries of another adapter into
 * this one.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

/**
 * Source list adapter that renders each entry as a quality chip, a title and an optional tail chip.
 */
class JalrozaSourceAdapter(
    ctx: Context, items: List<String>
) : ArrayAdapter<String>(ctx, 0, items) {

    companion object {
        /**
         * Group 1 is lazy and the tag must end the string, so only the last token counts as
         * quality: "Movie Name 1080p" gives title "Movie Name" and quality "1080p". Matching is
         * case-sensitive.
         */
        private val TAIL = Regex("""^(.*?)\s+(\d{3,4}p|4K|2K|HD|SD)$""")

        /** Copies the non-null entries of [a] into a new [JalrozaSourceAdapter]. */
        fun wrap(ctx: Context, a: ArrayAdapter<String>): ArrayAdapter<String> {
            val items = ArrayList<String>(a.count)
            // Null items are skipped, so the new list can be shorter than a.count.
            for (i in 0 until a.count) a.getItem(i)?.let { items.add(it) }
            return JalrozaSourceAdapter(ctx, items)
        }
    }

    /**
     * Scales by screen density and truncates the result: 12 at density 2.75 gives 33 px.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    private fun red(): Int {
        // The attribute is looked up by name at runtime, and the id is 0 when the theme does not
        // define it.
        val id = context.resources.getIdentifier("jalrozaRed", "attr", context.packageName)
        val t = TypedValue()
        if (id != 0 && context.theme.resolveAttribute(id, t, true)) return t.data
        return 0xFFE5484D.toInt()   // fallback red
    }

    /**
     * A stroke colour of 0 means no border is drawn.
     */
    private fun shape(fill: Int, stroke: Int, r: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(r).toFloat()
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    private fun chip(s: String, color: Int, mono: Boolean) = TextView(context).apply {
        text = s; textSize = 12f; setTextColor(color)
        typeface = if (mono) Typeface.MONOSPACE else Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setPadding(dp(9), dp(4), dp(9), dp(4))
        // The pill background uses the chip's own colour at alpha 40 of 255. A radius of 999 dp
        // makes the ends fully round.
        background = shape(ColorUtils.setAlphaComponent(color, 40), 0, 999)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A null item becomes an empty string, which ends in the "Auto" case.
        val raw = getItem(position) ?: ""

        // Split "title - quality - tail"; with fewer than three parts,
        // fall back to a trailing quality tag.
        val parts = raw.split(" - ")
        val title: String
        val q: String
        val tail: String?
        if (parts.size >= 3) {
            title = parts[0]
            q = parts[1]
            // Everything after the second separator is joined back together: "Film - 720p - Server
            // 2 - EU" gives the tail "Server 2 - EU".
            tail = parts.subList(2, parts.size).joinToString(" - ")
        } else {
            val m = TAIL.find(raw)
            if (m != null) {
                title = m.groupValues[1]; q = m.groupValues[2]; tail = null
            } else {
                // When neither format matches, the whole string is the title.
                title = raw; q = "Auto";  tail = null
            }
        }

        val ink = 0xFFFFFFFF.toInt()                      // title colour
        val accent = jalrozaAccent(context)

        // root
        val root = LinearLayout(context).apply {
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. AbsListView params are used because root
            // is the list item.
            layoutParams = AbsListView.LayoutParams(-1, -2)
            setPadding(0, dp(3), dp(4), dp(3))
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(50)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // The row takes the pressed, focused and activated state of root, so the background
            // below follows the list selection.
            isDuplicateParentStateEnabled = true
            // The first state that matches wins, so activated beats focused and pressed. The empty
            // state is the default and must come last.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_activated), shape(ColorUtils.setAlphaComponent(accent, 36), accent, 12))
                addState(intArrayOf(android.R.attr.state_focused),   shape(0x14FFFFFF, accent, 12))
                addState(intArrayOf(android.R.attr.state_pressed),   shape(0x14FFFFFF, 0x33FFFFFF, 12))
                addState(intArrayOf(), shape(0x0DFFFFFF, 0x14FFFFFF, 12))
            }
            // Rows that have a tail are drawn at 70% opacity.
            if (tail != null) alpha = 0.7f
        }

        // quality chip (mono, accent)
        val qChip = chip(q ?: "Auto", accent, true).apply { minWidth = dp(58) }
        row.addView(qChip)

        // title (takes remaining width)
        row.addView(TextView(context).apply {
            text = title; textSize = 15f; setTextColor(ink)
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(12), 0, dp(10), 0)
        }, LinearLayout.LayoutParams(0, -2, 1f))

        // tail chip
        if (tail != null) {
            // A "Back at " tail is shown without the prefix, in red, as a warning.
            val isWarning = tail.startsWith("Back at ")
            val label = if (isWarning) tail.removePrefix("Back at ") else tail
            val tailColor = if (isWarning) red() else accent
            row.addView(chip(label, tailColor, false))
        }

        root.addView(row, LinearLayout.LayoutParams(-1, -2))
        return root
    }
}
