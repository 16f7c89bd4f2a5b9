/*
 * Builds two themed bottom-sheet dialogs for an app update entirely in code: one announces a
 * release with notes and an update action, and one shows download progress. Both start from
 * newSheet, which sets up the dialog window and the slide-in animation, and then fill the returned
 * vertical layout with views from the small helpers, all coloured from a Theme. Progress keeps its
 * views in fields set by show(), so show() must run before update() touches them. Every infinite
 * animator started here is cancelled in a dismiss listener.
 */
package com.jalroza.stream.jalroza

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import com.jalroza.stream.R
import com.jalroza.stream.utils.UIHelper

import java.util.Locale

object JalrozaUpdateUi {

    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating; 18 dp at density
     * 2.75 is 49.5, so 49 px.
     */
    private fun px(act: Activity, n: Int): Int = (n * act.resources.displayMetrics.density).toInt()

    /**
     * Returns a filled rounded rectangle; a border is added only when strokeW is above zero, so
     * with the default 0 the strokeC value is ignored.
     */
    private fun shape(color: Int, radius: Float, strokeW: Int = 0, strokeC: Int = 0): GradientDrawable {
        val g = GradientDrawable()
        g.setColor(color)
        g.cornerRadius = radius
        if (strokeW > 0) g.setStroke(strokeW, strokeC)
        return g
    }

    /**
     * The textSize setter reads its value as sp; bold keeps the view's current typeface family.
     */
    private fun label(act: Activity, s: String, sp: Float, color: Int, bold: Boolean = false): TextView {
        val t = TextView(act)
        t.text = s
        t.textSize = sp
        t.setTextColor(color)
        if (bold) t.setTypeface(t.typeface, Typeface.BOLD)
        return t
    }

    /**
     * The top margin is in pixels, so callers pass values already converted with px.
     */
    private fun lp(w: Int, h: Int, top: Int = 0): LinearLayout.LayoutParams {
        val p = LinearLayout.LayoutParams(w, h)
        p.topMargin = top
        return p
    }

    /**
     * Divides by 1024² and keeps one decimal; Locale.US keeps the decimal point a dot on any
     * device, so 5,242,880 bytes gives "5.0 MB".
     */
    private fun mb(b: Long): String = String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024.0))

    /**
     * Grows the view to 107% and back, 1100 ms each way, repeating forever and started at once;
     * the caller holds the returned animator and must cancel it.
     */
    private fun pulse(v: View) = ObjectAnimator.ofPropertyValuesHolder(
        v,
        PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.07f),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.07f)
    ).apply { duration = 1100; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; start() }

    private fun logoTile(act: Activity, t: Theme, sizeDp: Int): FrameLayout {
        val s = px(act, sizeDp)
        val tile = FrameLayout(act)
        tile.background = shape(t.surface, px(act, 18).toFloat(), px(act, 1), t.line)
        tile.clipToOutline = true
        tile.layoutParams = LinearLayout.LayoutParams(s, s)
        // The icon is 1.9 times the tile's size and centred, so it overflows the tile;
        // clipToOutline above crops it to the rounded background.
        val inner = (s * 1.9f).toInt()
        val icon = ImageView(act)
        icon.setImageResource(R.drawable.ic_launcher_foreground)
        tile.addView(icon, FrameLayout.LayoutParams(inner, inner, Gravity.CENTER))
        return tile
    }

    private fun chip(act: Activity, t: Theme, s: String): TextView {
        val c = label(act, s, 13f, t.muted, false)
        c.setPadding(px(act, 12), px(act, 6), px(act, 12), px(act, 6))
        c.background = shape(t.surface, px(act, 20).toFloat(), px(act, 1), t.line)
        return c
    }

    /**
     * A TextView styled as a button and made focusable so it can be reached by key navigation.
     * Primary is accent-filled with text in the background colour; secondary is transparent with a
     * 1 dp outline.
     */
    private fun button(act: Activity, t: Theme, s: String, primary: Boolean): TextView {
        val r = px(act, 16).toFloat()
        val baseStroke = if (primary) 0 else px(act, 1)
        val b = TextView(act)
        b.text = s
        b.textSize = 16f
        b.gravity = Gravity.CENTER
        b.setTypeface(b.typeface, Typeface.BOLD)
        b.setTextColor(if (primary) t.bg else t.text)
        b.background = shape(if (primary) t.accent else Color.TRANSPARENT, r, baseStroke, t.line)
        b.isFocusable = true
        b.isClickable = true
        // Focus scales the view to 104% over 140 ms and swaps in a new drawable with a 3 dp border
        // in the text colour; losing focus restores the base stroke and line colour.
        b.setOnFocusChangeListener { v, focused ->
            v.animate().scaleX(if (focused) 1.04f else 1f).scaleY(if (focused) 1.04f else 1f).setDuration(140).start()
            b.background = shape(
                if (primary) t.accent else Color.TRANSPARENT,
                r,
                if (focused) px(act, 3) else baseStroke,
                if (focused) t.text else t.line
            )
        }
        return b
    }

    // Opens a bottom sheet; cancelable decides whether it can be dismissed
    // by back or an outside touch.
    private fun newSheet(
        act: Activity,
        t: Theme,
        cancelable: Boolean,
        onShown: () -> Unit = {}
    ): Pair<Dialog, LinearLayout> {
        val d = Dialog(act)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val r = px(act, 28).toFloat()
        val sheet = LinearLayout(act)
        sheet.orientation = LinearLayout.VERTICAL
        sheet.setPadding(px(act, 22), px(act, 12), px(act, 22), px(act, 24))
        sheet.background = GradientDrawable().apply {
            setColor(t.bg)
            // The radii come as x,y pairs from top-left clockwise, so only the two top corners are
            // rounded because the sheet sits on the bottom edge.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            setStroke(px(act, 1), t.line)
        }
        // A 44×4 dp bar centred at the top of the sheet; it has no listener.
        val handle = View(act)
        handle.background = shape(t.line, px(act, 3).toFloat())
        sheet.addView(handle, LinearLayout.LayoutParams(px(act, 44), px(act, 4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = px(act, 18)
        })
        d.setContentView(sheet)
        d.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Caps the width at 520 dp; at 1080 px wide and density 3 the cap is 1560 px, so the
            // full 1080 px is used.
            val width = minOf(act.resources.displayMetrics.widthPixels, px(act, 520))
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            w.setGravity(Gravity.BOTTOM)
            w.setDimAmount(0.62f)
        }
        d.setCancelable(cancelable)
        d.setCanceledOnTouchOutside(cancelable)
        // The sheet starts 90 dp low and invisible, then rises and fades in over 340 ms; onShown
        // runs right after the animation starts, which callers use to place focus.
        d.setOnShowListener {
            sheet.translationY = px(act, 90).toFloat()
            sheet.alpha = 0f
            sheet.animate().translationY(0f).alpha(1f).setDuration(340).setInterpolator(DecelerateInterpolator()).start()
            onShown()
        }
        // The dialog is returned unshown so the caller can add content before calling show().
        return d to sheet
    }

    /**
     * force makes the sheet non-cancelable, hides "Maybe later" and keeps the sheet open after
     * onUpdate runs; size is shown verbatim as a chip only when non-null.
     */
    fun showAvailable(
        act: Activity,
        current: String,
        target: String,
        notes: String,
        size: String?,
        force: Boolean,
        onUpdate: () -> Unit
    ) {
        val t = Theme(act)
        // Created before newSheet so the onShown lambda can capture it for requestFocus.
        val update = button(act, t, "Update now", primary = true)
        val (d, sheet) = newSheet(act, t, cancelable = !force) {
            // Focus the primary action once the sheet is shown.
            update.requestFocus()
        }

        // Header
        val header = LinearLayout(act)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        val logo = logoTile(act, t, 64)
        val pulseAnim = pulse(logo)
        // Stops the endless logo pulse whenever the dialog goes away.
        d.setOnDismissListener { pulseAnim.cancel() }
        header.addView(logo)
        val titles = LinearLayout(act)
        titles.orientation = LinearLayout.VERTICAL
        titles.setPadding(px(act, 14), 0, 0, 0)
        titles.addView(label(act, if (force) "UPDATE REQUIRED" else "UPDATE AVAILABLE", 11f, t.accent, true).also { it.letterSpacing = 0.15f })
        titles.addView(label(act, "Jalroza $target", 24f, t.text, true))
        header.addView(titles)
        sheet.addView(header)

        // Version flow pills
        val flow = LinearLayout(act)
        flow.orientation = LinearLayout.HORIZONTAL
        flow.addView(chip(act, t, "You have $current"))
        if (size != null) {
            val sc = chip(act, t, size)
            flow.addView(sc, lp(WRAP, WRAP).apply { leftMargin = px(act, 8) })
        }
        sheet.addView(flow, lp(WRAP, WRAP, px(act, 16)))

        // Release notes
        val bullets = notes.split("\n")
            .map { it.trim().trimStart('-', '*', ' ', '\u2022') }
            .filter { it.isNotEmpty() }
            .take(6)
        if (bullets.isNotEmpty()) {
            val box = LinearLayout(act)
            box.orientation = LinearLayout.VERTICAL
            box.setPadding(px(act, 16), px(act, 14), px(act, 16), px(act, 16))
            box.background = shape(t.surface, px(act, 16).toFloat(), px(act, 1), t.line)
            box.addView(label(act, "What is new", 13f, t.text, true))
            for (b in bullets) {
                val row = LinearLayout(act)
                row.orientation = LinearLayout.HORIZONTAL
                val dot = View(act)
                dot.background = shape(t.accent, px(act, 3).toFloat())
                row.addView(dot, LinearLayout.LayoutParams(px(act, 6), px(act, 6)).apply {
                    topMargin = px(act, 7)
                    rightMargin = px(act, 10)
                })
                row.addView(label(act, b, 14f, t.muted, false))
                box.addView(row, lp(MATCH, WRAP, px(act, 10)))
            }
            sheet.addView(box, lp(MATCH, WRAP, px(act, 16)))
        }

        // Actions
        update.setOnClickListener {
            // When forced, the sheet stays up and is neither cancelable nor dismissed here, so
            // onUpdate runs with it still showing.
            if (!force) d.dismiss()
            onUpdate()
        }
        sheet.addView(update, lp(MATCH, px(act, 54), px(act, 18)))

        if (!force) {
            val later = button(act, t, "Maybe later", primary = false)
            later.setOnClickListener { d.dismiss() }
            sheet.addView(later, lp(MATCH, px(act, 48), px(act, 10)))
        }

        sheet.addView(label(act, "Installs over your current app. Your account and history stay.", 12f, t.muted, false).apply {
            gravity = Gravity.CENTER
        }, lp(MATCH, WRAP, px(act, 14)))

        d.show()
        d.tvReady()
    }

    /**
     * Shows and updates the download sheet; step, update and dismiss post their work to the UI
     * thread, so a download thread can call them. onCancel runs before the sheet is dismissed.
     */
    class Progress(private val act: Activity, private val version: String, private val onCancel: () -> Unit) {
        private val t = Theme(act)
        private var dialog: Dialog? = null
        private val steps = ArrayList<TextView>()
        private lateinit var pct: TextView
        private lateinit var sizeText: TextView
        private lateinit var speedText: TextView
        private lateinit var fillBox: FrameLayout
        private lateinit var spacer: View
        /**
         * Holds the logo pulse and the shimmer sweep, both infinite, so the dismiss listener can
         * cancel them.
         */
        private val anims = ArrayList<Animator>()

        fun show() {
            val cancel = button(act, t, "Cancel", primary = false)
            val (d, sheet) = newSheet(act, t, cancelable = false) {
                // Land focus on Cancel once the sheet is on screen.
                cancel.requestFocus()
            }
            dialog = d

            sheet.gravity = Gravity.CENTER_HORIZONTAL

            val logo = logoTile(act, t, 72)
            anims.add(pulse(logo))
            sheet.addView(logo)

            sheet.addView(label(act, "Downloading Jalroza $version", 18f, t.text, true).apply { gravity = Gravity.CENTER }, lp(MATCH, WRAP, px(act, 16)))
            sheet.addView(label(act, "Keep the app open until it finishes", 13f, t.muted, false).apply { gravity = Gravity.CENTER }, lp(MATCH, WRAP, px(act, 4)))

            pct = label(act, "0%", 52f, t.accent, true).apply { gravity = Gravity.CENTER }
            sheet.addView(pct, lp(MATCH, WRAP, px(act, 14)))

            // Progress track: a filled segment animated by weight, plus a
            // shimmer that sweeps across it on every pass.
            val track = LinearLayout(act)
            track.orientation = LinearLayout.HORIZONTAL
            // With weightSum 100 the fill and spacer weights act as percentages; the starting
            // 0/100 split gives the fill zero width.
            track.weightSum = 100f
            track.background = shape(t.surface, px(act, 5).toFloat(), 0, 0)
            val fill = FrameLayout(act)
            fill.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(ColorUtils.blendARGB(t.accent, Color.BLACK, 0.35f), t.accent)
            ).apply { cornerRadius = px(act, 5).toFloat() }
            // Clips the shimmer to the fill's rounded outline, so it never shows past the filled
            // part.
            fill.clipToOutline = true
            fillBox = fill
            val shimmer = View(act)
            shimmer.background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.TRANSPARENT, ColorUtils.setAlphaComponent(Color.WHITE, 120), Color.TRANSPARENT)
            )
            fill.addView(shimmer, FrameLayout.LayoutParams(px(act, 48), MATCH))
            spacer = View(act)
            track.addView(fill, LinearLayout.LayoutParams(0, MATCH, 0f))
            track.addView(spacer, LinearLayout.LayoutParams(0, MATCH, 100f))
            val sweep = ValueAnimator.ofFloat(0f, 1f)
            sweep.duration = 1500
            sweep.repeatCount = ValueAnimator.INFINITE
            sweep.interpolator = LinearInterpolator()
            // Moves the 48 dp shimmer from fully left of the fill to its right edge; the fill
            // width is read on each frame, so the sweep grows with progress. For a 300 px fill
            // with a 144 px shimmer, translationX goes from -144 to 300.
            sweep.addUpdateListener {
                val f = (it.animatedValue as Float)
                val w = fill.width + px(act, 48)
                shimmer.translationX = -px(act, 48) + f * w
            }
            sweep.start()
            anims.add(sweep)
            sheet.addView(track, lp(MATCH, px(act, 10), px(act, 14)))

            // Size / speed row
            val statsRow = LinearLayout(act)
            statsRow.orientation = LinearLayout.HORIZONTAL
            sizeText = label(act, "Starting...", 13f, t.text, false)
            speedText = label(act, "", 13f, t.muted, false)
            speedText.gravity = Gravity.END
            statsRow.addView(sizeText, LinearLayout.LayoutParams(0, WRAP, 1f))
            statsRow.addView(speedText, LinearLayout.LayoutParams(0, WRAP, 1f))
            sheet.addView(statsRow, lp(MATCH, WRAP, px(act, 10)))

            // Step pills
            val stepRow = LinearLayout(act)
            stepRow.orientation = LinearLayout.HORIZONTAL
            for (name in listOf("Download", "Verify", "Install")) {
                val s = label(act, name, 12f, t.muted, false)
                s.gravity = Gravity.CENTER
                s.setPadding(0, px(act, 10), 0, px(act, 10))
                steps.add(s)
                stepRow.addView(s, LinearLayout.LayoutParams(0, WRAP, 1f).apply {
                    leftMargin = px(act, 4)
                    rightMargin = px(act, 4)
                })
            }
            sheet.addView(stepRow, lp(MATCH, WRAP, px(act, 16)))
            // Marks Download as the active step before anything is reported.
            step(0)

            cancel.setOnClickListener { onCancel(); dismiss() }
            sheet.addView(cancel, lp(MATCH, px(act, 48), px(act, 14)))

            // Cancels every stored animator however the dialog closes.
            d.setOnDismissListener { anims.forEach { it.cancel() } }
            d.show()
            d.tvReady()
        }

        /**
         * The step at index active gets bold text and a 2 dp accent border; earlier steps keep
         * accent text with a 1 dp border; later ones are muted. An index of 3 or more marks all
         * three done with none highlighted, and a negative index leaves all muted.
         */
        fun step(active: Int) = act.runOnUiThread {
            steps.forEachIndexed { i, s ->
                val on = i == active
                s.setTextColor(if (on) t.accent else if (i < active) t.accent else t.muted)
                s.background = shape(
                    t.surface, px(act, 12).toFloat(),
                    if (on) px(act, 2) else px(act, 1),
                    if (on) t.accent else t.line
                )
                s.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            }
        }

        fun update(done: Long, total: Long, bps: Double) = act.runOnUiThread {
            if (total > 0) {
                // Integer percent clamped to 0–100: 30 MB of 120 MB gives 25, and done above total
                // still shows 100.
                val p = ((done * 100) / total).toInt().coerceIn(0, 100)
                pct.text = "$p%"
                (fillBox.layoutParams as LinearLayout.LayoutParams).weight = p.toFloat()
                (spacer.layoutParams as LinearLayout.LayoutParams).weight = (100 - p).toFloat()
                // The weights are changed on the existing params objects, so a layout pass must be
                // requested for the bar to resize.
                fillBox.requestLayout()
                sizeText.text = "${mb(done)} of ${mb(total)}"
            } else {
                // With an unknown total only the downloaded amount changes; the percent and bar
                // keep their last values.
                sizeText.text = mb(done)
            }
            if (bps > 0) {
                // bps is bytes per second. The seconds left are the remaining bytes over bps,
                // truncated; 60 or more is shown as whole minutes plus one, so 150 s reads "about
                // 3 min".
                var s = String.format(Locale.US, "%.1f MB/s", bps / (1024 * 1024))
                if (total > 0) {
                    val left = ((total - done) / bps).toLong()
                    s += if (left < 60) " - about $left s left" else " - about ${left / 60 + 1} min left"
                }
                speedText.text = s
            }
        }

        /**
         * Runs on the UI thread and swallows any exception from dismiss; before show() the dialog
         * is null and nothing happens.
         */
        fun dismiss() = act.runOnUiThread { try { dialog?.dismiss() } catch (_: Exception) {} }
    }

    /**
     * Reads accent, text and background from theme attributes, then derives surface, line and
     * muted by blending the text colour at alpha 22, 40 and 150 of 255 over the background, from
     * faint to strong.
     */
    class Theme(act: Activity) {
        val accent = UIHelper.colorFromAttribute(act, R.attr.colorPrimary)
        val text = UIHelper.colorFromAttribute(act, R.attr.textColor)
        val bg = UIHelper.colorFromAttribute(act, R.attr.primaryBlackBackground)
        val surface = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(text, 22), bg)
        val line = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(text, 40), bg)
        val muted = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(text, 150), bg)
    }
}
