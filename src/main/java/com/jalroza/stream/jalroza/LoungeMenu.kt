/*
 * Builds and shows a sheet-style action menu from two parallel lists, one of labels and one of
 * callbacks. show() stacks a gradient panel with an accent-coloured stroke, a grab handle, an
 * optional title and subtitle, and one tappable row per label. The dialog is created before the
 * rows so that each row's click listener can capture it. Row colours come from matching the label
 * text. After the dialog is shown it is passed to tvHook.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

/**
 * Sheet menu of labelled actions; destructive ones (Report / Block / Delete) are
 * tinted red, gift and takeover actions take the accent colour.
 */
object LoungeMenu {
    /**
     * Requires acts to have an entry for every index in labels. A row calls acts[i] only when it
     * is tapped, so a shorter list fails at tap time rather than here.
     */
    fun show(
        a: Activity,
        title: String,
        sub: String,
        labels: List<String>,
        acts: List<() -> Unit>,
    ) {
        val jalrozaAccent = a.jalrozaAccent()
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.xp(8), a.xp(14), a.xp(8), a.xp(10))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF241410.toInt(), 0xFF120C09.toInt())
            ).apply {
                cornerRadius = a.xp(20).toFloat()
                setStroke(a.xp(1), ColorUtils.setAlphaComponent(jalrozaAccent, 120))
            }
        }

        // grab handle
        box.addView(View(a).apply { background = roundBg(0x55E9B949, a.xp(2).toFloat()) },
            LinearLayout.LayoutParams(a.xp(36), a.xp(4)).apply {
                gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = a.xp(10)
            })
        // A blank title or subtitle adds no view at all, so it leaves no empty gap. The title is
        // shown upper-cased in the accent colour.
        if (title.isNotBlank()) {
            box.addView(a.mono(title.uppercase(), jalrozaAccent, 10f).apply {
                setPadding(a.xp(12), 0, a.xp(12), 0)
            })
        }
        if (sub.isNotBlank()) {
            box.addView(TextView(a).apply {
                text = sub; textSize = 13f; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setTextColor(0xFFA89A86.toInt())
                setPadding(a.xp(12), a.xp(4), a.xp(12), a.xp(8))
            })
        }
        // The dialog has to exist before the loop below, because each row's listener refers to
        // dlg.
        val dlg = a.sheetDialog(box)
        labels.forEachIndexed { i, label ->
            val danger  = label == "Report" || label == "Block" || label.startsWith("Delete")
            val mod     = label == "Send a gift" || label == "Room takeover"
            val tint    = if (danger) 0xFFFF6B72.toInt()
                          else if (mod) jalrozaAccent else 0xFFF4EAD8.toInt()
            val dotColor = if (danger) 0xFFD81F2A.toInt() else if (mod) jalrozaAccent else 0xFF5A4630.toInt()
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(a.xp(12), a.xp(13), a.xp(12), a.xp(13))
                isClickable = true; isFocusable = true
                background = RippleDrawable(
                    ColorStateList.valueOf(0x33E9B949), null, roundBg(0xFFFFFFFF.toInt(), a.xp(12).toFloat())
                )
                // The menu closes first, and then the callback at the same index runs.
                setOnClickListener { dlg.dismiss(); acts[i]() }
            }
            row.addView(View(a).apply { background = roundBg(dotColor, a.xp(4).toFloat()) },
                LinearLayout.LayoutParams(a.xp(7), a.xp(7)).apply { rightMargin = a.xp(14) })
            row.addView(TextView(a).apply { text = label; textSize = 15.5f; setTypeface(null, Typeface.BOLD); setTextColor(tint) })
            // A one-pixel divider goes in only between rows (i > 0), so none appears above the
            // first row. Here -1 means MATCH_PARENT.
            if (i > 0) box.addView(View(a).apply { setBackgroundColor(0x1FE9B949) },
                LinearLayout.LayoutParams(-1, 1).apply {
                    leftMargin = a.xp(12); rightMargin = a.xp(12)
                })
            // The row spans the full width (-1) and wraps its content height (-2).
            box.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        dlg.show()
        tvHook(dlg)
    }
}
