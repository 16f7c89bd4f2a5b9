package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils

/**
 * Subtitle picker adapter whose rows are built in code: a rounded card per row with a short
 * monospace accent-colored code on the left and the full label on the right. Activated rows
 * get an accent fill and border; focused and pressed rows show a ring.
 */
class JalrozaSubtitleAdapter(ctx: Context, items: List<String>) : ArrayAdapter<String>(ctx, 0, items) {

    companion object {
        /** Copies a plain adapter's non-null items, as strings, into one of ours. */
        fun wrap(ctx: Context, adapter: ArrayAdapter<*>): ArrayAdapter<String> {
            val items = ArrayList<String>()
            for (i in 0 until adapter.count) {
                val item = adapter.getItem(i)
                // Null items are dropped, so positions can differ from the source adapter's.
                if (item != null) items.add(item.toString())
            }
            return JalrozaSubtitleAdapter(ctx, items)
        }

        /**
         * Styles a footer text view: accent-colored, bold, on a pill with a faint accent fill
         * and a dashed accent border.
         */
        fun styleFooter(tv: TextView) {
            val res = tv.context.resources
            val d = res.displayMetrics.density
            val accent = jalrozaAccent(tv.context)
            tv.setTextColor(accent)
            tv.typeface = Typeface.DEFAULT_BOLD
            val pill = GradientDrawable().apply {
                setColor(ColorUtils.setAlphaComponent(accent, 18))
                // A radius far above half the height keeps the pill ends fully rounded.
                cornerRadius = 999f * d
                // The stroke is 1dp wide, drawn as 6dp dashes with 4dp gaps.
                setStroke((1f * d).toInt(), accent, 6f * d, 4f * d)
            }
            tv.background = pill
            tv.setPadding((16f * d).toInt(), (10f * d).toInt(), (16f * d).toInt(), (10f * d).toInt())
        }
    }

    /**
     * Truncates: 3dp at density 1.5 gives 4px, not 4.5.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    private fun shape(fill: Int, stroke: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radiusDp).toFloat()
            // 0 = no border.
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    /** Two-letter uppercase code for the chip, "OFF" for the none row, or "CC" if too few letters. */
    private fun code(name: String): String {
        val n = name.trim()
        // Both an empty name and a label such as "No subtitles" show "OFF".
        if (n.isEmpty() || n.startsWith("No ", ignoreCase = true)) return "OFF"
        val letters = n.filter { it.isLetter() }
        // "English" gives "EN"; "1 a" has only one letter and gives "CC".
        return if (letters.length >= 2) letters.substring(0, 2).uppercase() else "CC"
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val name = getItem(position) ?: ""
        val magenta = jalrozaAccent(context)

        val root = LinearLayout(context).apply {
            layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT,
            )
            setPadding(0, dp(3), dp(4), dp(3))
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // The row shows the state that the list sets on the root view.
            isDuplicateParentStateEnabled = true
            // A StateListDrawable uses the first state set that matches, so activated wins over
            // focused and pressed, and the empty set must stay last as the fallback.
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_activated), shape(ColorUtils.setAlphaComponent(magenta, 36), magenta, 12))
                addState(intArrayOf(android.R.attr.state_focused), shape(0x14FFFFFF, magenta, 12))
                addState(intArrayOf(android.R.attr.state_pressed), shape(0x14FFFFFF, 0x33FFFFFF, 12))
                addState(intArrayOf(), shape(0x0DFFFFFF, 0x14FFFFFF, 12))
            }
        }

        val chip = TextView(context).apply {
            text = code(name)
            textSize = 12f
            setTextColor(magenta)
            typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER
            minWidth = dp(42)
            setPadding(dp(8), dp(4), dp(8), dp(4))
            background = shape(ColorUtils.setAlphaComponent(magenta, 40), 0, 6)
        }
        row.addView(chip)

        val label = TextView(context).apply {
            text = name
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(12), 0, dp(8), 0)
        }
        // Zero width with weight 1 gives the label the leftover width, so a long name ellipsizes
        // instead of pushing the row wider.
        row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        root.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return root
    }
}
