/*
 * Restyles an already built Dialog in place with a dark rounded background and widgets tinted in
 * the accent colour. apply sets the background on the window, or on the sheet view for bottom
 * sheets, and turns full-screen landscape dialogs into a dimmed floating window. It then walks the
 * decor view tree twice, once at once and once after a post. walk picks a style by widget type,
 * recurses into groups, and hooks list containers so rows added later are styled too.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

object JalrozaDialogSkin {
    private const val INK = 0xFF0D0A09.toInt()
    private const val RED = 0xFFD6262F.toInt()
    private const val SOFT = 0xFFE9DCCB.toInt()
    private val PRIMARY =
        setOf("apply", "ok", "save", "done", "confirm", "set")

    /**
     * tvLists runs before the try, but any exception after it is swallowed, so a styling failure
     * can leave the dialog partly styled but never crashes it. A dialog with no window gets no
     * styling here.
     */
    fun apply(d: Dialog) {
        tvLists(d)
        try {
            val w = d.window ?: return
            val ctx = d.context
            val dm = ctx.resources.displayMetrics
            val dp = dm.density
            val gold = jalrozaAccent(ctx)
            val bg = GradientDrawable().apply {
                setColor(INK)
                cornerRadius = dp * 16
                // The stroke is at least 1 px wide and keeps the accent's RGB while forcing its
                // alpha to 0x66.
                setStroke(Math.max(1, dp.toInt()), (gold and 0x00FFFFFF) or 0x66000000)
            }
            val dec = w.decorView
            // Bottom sheets draw their own sheet view, so the background goes on
            // design_bottom_sheet; if that view is absent, no background is set.
            if (d is BottomSheetDialog) {
                val sheet = dec.findViewById<View>(R.id.design_bottom_sheet)
                sheet?.background = bg
            } else {
                w.setBackgroundDrawable(bg)
                // Full-screen dialogs in landscape are shrunk to a dimmed, floating 90% window.
                if (w.attributes.width == ViewGroup.LayoutParams.MATCH_PARENT
                    && w.attributes.height == ViewGroup.LayoutParams.MATCH_PARENT
                    && dm.widthPixels > dm.heightPixels
                ) {
                    // Example: a 2400x1080 screen gives a 2160x972 window.
                    w.setLayout(
                        (dm.widthPixels * 0.90f).toInt(),
                        (dm.heightPixels * 0.90f).toInt()
                    )
                    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    w.setDimAmount(0.75f)
                    val content = dec.findViewById<ViewGroup>(android.R.id.content)
                    if (content != null && content.childCount > 0) {
                        // Clears the first content child's background so the rounded window
                        // background shows through.
                        content.getChildAt(0).background = null
                    }
                }
            }
            walk(dec, gold, dp)
            // A second pass on a later message-loop turn catches views created or changed after
            // apply returns.
            dec.post { try { walk(dec, gold, dp) } catch (_: Exception) {} }
        } catch (_: Exception) {}
    }

    fun walk(v: View, gold: Int, dp: Float) {
        // Order matters because the first match wins: CompoundButton and MaterialButton extend
        // Button, and Button, EditText and CheckedTextView extend TextView, so the subclasses must
        // come first.
        when (v) {
            is MaterialButton -> btn(v, gold, dp)
            is CompoundButton -> v.buttonTintList = ColorStateList.valueOf(gold)
            is Button -> btn(v, gold, dp)
            is CheckedTextView -> row(v, gold, dp)
            is EditText -> {
                v.setTextColor(Color.WHITE)
                v.backgroundTintList = ColorStateList.valueOf(gold)
            }
            is TextView -> {
                // textSize is in pixels, so dividing by fontScale times density gives sp; at
                // density 2 and fontScale 1, 40 px is 20 sp and gets the heading style.
                val sp = v.textSize / (v.resources.configuration.fontScale * dp)
                if (sp >= 18f) {
                    v.setTextColor(gold)
                    v.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                }
            }
            is ImageView -> v.imageTintList = ColorStateList.valueOf(gold)
            is ProgressBar -> v.progressTintList = ColorStateList.valueOf(RED)
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) walk(v.getChildAt(i), gold, dp)
            // Lists create their rows later, so style each child as it is added.
            if (v is AbsListView || v.javaClass.name.endsWith("RecyclerView")) {
                v.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewAdded(parent: View?, child: View?) {
                        if (child != null) walk(child, gold, dp)
                    }
                    override fun onChildViewRemoved(parent: View?, child: View?) {}
                })
            }
        }
    }

    private fun row(v: CheckedTextView, gold: Int, dp: Float) {
        v.checkMarkTintList = ColorStateList.valueOf(gold)
        v.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(Color.WHITE, SOFT)
            )
        )
        // A left-to-right fade from RED at alpha 0x44 to fully transparent.
        val on = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf((0x44 shl 24) or (RED and 0x00FFFFFF), 0)
        )
        // StateListDrawable uses the first matching state, so the checked entry must come before
        // the empty one, which matches every state.
        v.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), on)
            addState(intArrayOf(), ColorDrawable(0))
        }
    }

    private fun btn(v: TextView, gold: Int, dp: Float) {
        // Null text becomes empty and is not primary; the match is exact after trim and lowercase,
        // so "OK" is primary but "Save changes" is not.
        val text = v.text?.toString()?.trim()?.lowercase() ?: ""
        val isPrimary = PRIMARY.contains(text)
        v.background = GradientDrawable().apply {
            // A radius larger than half the button's height gives a pill shape.
            cornerRadius = dp * 100
            if (isPrimary) {
                setColor(gold)
                v.setTextColor(INK)
            } else {
                setColor(Color.TRANSPARENT)
                setStroke(Math.max(1, (dp * 1.5f).toInt()), gold)
                v.setTextColor(gold)
            }
        }
        if (v is MaterialButton) {
            // Clears the MaterialButton's own tint and stroke so the GradientDrawable shows
            // unchanged.
            v.backgroundTintList = null
            v.strokeWidth = 0
        }
        v.isAllCaps = true
        v.letterSpacing = 0.1f
    }
}
