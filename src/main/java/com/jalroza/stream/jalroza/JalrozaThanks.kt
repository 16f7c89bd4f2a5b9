/*
 * Shows a one-time full-screen thank-you dialog after a paid plan becomes active. check fetches
 * "/thanks" off the main thread and, if the reply holds a "thanks" object, waits 900 ms and passes
 * it to show on the view's hosting activity. show builds the whole layout in code, with either a
 * four-slot family variant or a four-benefit supporter variant, each animated in with staggered
 * delays. Once the dialog is actually on screen, seen reports its id back with a POST whose result
 * is ignored.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object JalrozaThanks {
    /**
     * Set to true before the request is made, so a failed fetch or an empty reply is not retried
     * while this object lives.
     */
    private var checked = false
    /**
     * Rounds to the nearest pixel: at density 2.75, 190 dp is 522.5 + 0.5, which truncates to 523
     * px.
     */
    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    // walk up the context chain to the hosting FragmentActivity, if any
    internal fun act(v: View): FragmentActivity? {
        var c: Context? = v.context
        // Stops at the first FragmentActivity or at the first context that is not a wrapper; in
        // the second case the cast below yields null.
        while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
        return c as? FragmentActivity
    }
    private const val GOLD = 0xFFFFC840.toInt()
    private const val CREAM = 0xFFF5EAD6.toInt()
    private const val MUTED = 0xFFC9B79A.toInt()

    /**
     * Every label made here is centred; a null font keeps the TextView's default typeface.
     */
    private fun tv(c: Context, s: CharSequence, size: Float, color: Int, font: Typeface? = null) =
        TextView(c).apply {
            text = s; textSize = size; setTextColor(color)
            if (font != null) typeface = font
            gravity = Gravity.CENTER
        }

    fun check(v: View) {
        if (checked) return
        checked = true
        // The request runs on IO, and any throwable it raises becomes null, so a network error
        // simply ends the coroutine without showing anything.
        CoroutineScope(Dispatchers.Main).launch {
            val obj = try {
                withContext(Dispatchers.IO) { JalrozaApi.get("/thanks") }
            } catch (_: Throwable) { null }
            val th = obj?.optJSONObject("thanks") ?: return@launch
            // The activity is looked up again when the delay fires, and nothing is shown if there
            // is none or it is already finishing.
            v.postDelayed({ val a = JalrozaThanks.act(v); if (a != null && !a.isFinishing) show(a, th) }, 900)
        }
    }

    /**
     * Fire-and-forget with an empty body; errors are swallowed, so a failed report is never
     * retried.
     */
    private fun seen(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            try { JalrozaApi.post("/thanks/$id/seen", emptyMap()) } catch (_: Throwable) {}
        }
    }

    fun show(a: FragmentActivity, th: JSONObject) {
        // Any throwable while building or showing the dialog is swallowed, so nothing is shown and
        // seen is never called.
        try {
        val c: Context = a
        val family = th.optBoolean("family", false)
        val id = th.optInt("id")
        // Keeps only the first word: "  Ana Maria " becomes "Ana". A blank name splits to a single
        // empty string, which gives the plain "Thank you!" greeting.
        val name = th.optString("name", "").trim().split(" ").firstOrNull().orEmpty()
        val until = th.optString("until", "")

        val dlg = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val root = FrameLayout(c).apply {
            // Only the top colour of the gradient differs between the family and supporter plans;
            // both fade to the same near-black.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(if (family) 0xFF3A0D14.toInt() else 0xFF4A1418.toInt(), 0xFF0B0507.toInt())
            )
        }

        val col = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(c, 28), dp(c, 24), dp(c, 28), dp(c, 24))
        }

        // Full width, 190 dp tall, above the greeting.
        col.addView(ThanksArt(c, family), LinearLayout.LayoutParams(-1, dp(c, 190)))
        col.addView(tv(c, if (name.isNotEmpty()) "Thank you, $name!" else "Thank you!", 28f, 0xFFFFD9A0.toInt(),
            Typeface.create("cursive", Typeface.BOLD)))
        val headline = if (family) "FAMILY PLAN IS ON" else "YOU'RE PREMIUM NOW"
        col.addView(tv(c, headline, 38f, GOLD, Typeface.create("sans-serif-condensed", Typeface.BOLD)).apply {
            letterSpacing = 0.08f
            setShadowLayer(dp(c, 14).toFloat(), 0f, 0f, 0x99FFC840.toInt())
            setPadding(0, dp(c, 4), 0, 0)
        })
        val tier = if (family) "4 screens" else th.optString("title", "")
        // With tier "4 screens" and a non-empty until value X, this reads "4 screens · active till
        // X". With until empty it shows the tier alone, which is blank when no title was sent.
        col.addView(tv(c, if (until.isNotEmpty()) "${if (tier.isNotEmpty()) "$tier · " else ""}active till $until" else tier, 13f, MUTED)
            .apply { setPadding(0, dp(c, 4), 0, dp(c, 20)) })

        if (family) {
            // four profile slots that light up one after another
            val grid = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
            val slots = ArrayList<TextView>()
            for (r in 0 until 2) {
                val row = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
                for (k in 0 until 2) {
                    // Numbers the slots 1 to 4 row by row (r=1, k=0 gives 3); only slot 1 is
                    // labelled "You".
                    val n = r * 2 + k + 1
                    val slot = tv(c, "$n\n${if (n == 1) "You" else "Add profile"}", 14f, 0xFF6A5A50.toInt()).apply {
                        setTypeface(null, Typeface.BOLD)
                        background = GradientDrawable().apply { setColor(0xFF2A1C1C.toInt()); cornerRadius = dp(c, 16).toFloat() }
                        slots.add(this)
                    }
                    row.addView(slot, LinearLayout.LayoutParams(0, dp(c, 84), 1f).apply {
                        leftMargin = dp(c, 6); rightMargin = dp(c, 6); bottomMargin = dp(c, 12)
                    })
                }
                grid.addView(row)
            }
            col.addView(grid, LinearLayout.LayoutParams(-1, -2))
            // The slots turn gold at 500, 950, 1400 and 1850 ms, popping from 90% to full size as
            // each one lights up.
            slots.forEachIndexed { i, slot ->
                slot.postDelayed({
                    slot.background = GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(0xFFF7D774.toInt(), 0xFFC9962C.toInt())
                    ).apply { cornerRadius = dp(c, 16).toFloat() }
                    slot.setTextColor(0xFF2A1205.toInt())
                    slot.scaleX = 0.9f; slot.scaleY = 0.9f
                    slot.animate().scaleX(1f).scaleY(1f).setDuration(300).start()
                }, 500L + i * 450L)
            }
            col.addView(tv(c, "Everyone gets 4K and no ads. Add your family's profiles so they can start watching.", 13f, MUTED)
                .apply { setPadding(0, dp(c, 8), 0, dp(c, 20)) })
        } else {
            // supporter: four benefits tick in one at a time
            val benefits = listOf(
                "4K streaming unlocked",
                "No more ads, anywhere",
                "Downloads and VOD requests",
                "Gold ring on your Lounge profile"
            )
            for ((i, b) in benefits.withIndex()) {
                val line = LinearLayout(c).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(c, 12), dp(c, 6), 0, dp(c, 6))
                }
                val tick = tv(c, "✓", 13f, 0xFF2A1205.toInt()).apply {
                    setTypeface(null, Typeface.BOLD)
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFE9B23A.toInt()) }
                    // Each tick starts invisible at zero scale and grows in at 700, 1100, 1500 and
                    // 1900 ms.
                    scaleX = 0f; scaleY = 0f
                }
                line.addView(tick, LinearLayout.LayoutParams(dp(c, 22), dp(c, 22)))
                line.addView(tv(c, b, 15f, CREAM).apply { gravity = Gravity.START; setPadding(dp(c, 12), 0, 0, 0) })
                col.addView(line, LinearLayout.LayoutParams(-1, -2))
                tick.animate().scaleX(1f).scaleY(1f).setStartDelay(700L + i * 400L).setDuration(350).start()
            }
            col.addView(tv(c, "Your support keeps Jalroza running. We really appreciate it.", 13f, MUTED)
                .apply { setPadding(0, dp(c, 18), 0, dp(c, 20)) })
        }

        val cta = tv(c, if (family) "Add family profiles" else "Start watching", 16f, 0xFF2A1205.toInt()).apply {
            setTypeface(null, Typeface.BOLD); isFocusable = true; isClickable = true
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFFE9B23A.toInt(), 0xFFFFD66B.toInt())
            ).apply { cornerRadius = dp(c, 14).toFloat() }
            // The dialog is dismissed before the picker opens; a failure in the picker is
            // swallowed.
            setOnClickListener {
                dlg.dismiss()
                // family plan opens the profile picker
                if (family) { try { JalrozaProfiles.openPicker(a) } catch (_: Throwable) {} }
            }
        }
        col.addView(cta, LinearLayout.LayoutParams(-1, dp(c, 54)))
            // The family variant adds a smaller second link that only closes the dialog.
            if (family) {
                col.addView(tv(c, "Start watching", 13f, 0xFF9A8A78.toInt()).apply {
                    setPadding(0, dp(c, 12), 0, 0); isFocusable = true; isClickable = true
                    setOnClickListener { dlg.dismiss() }
                }, LinearLayout.LayoutParams(-1, -2))
            }
        val scroll = ScrollView(c).apply {
            // Stretches the column to the viewport height, so its centre gravity can take effect
            // when the content is short.
            isFillViewport = true
            addView(col)
        }
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
            col.gravity = Gravity.CENTER   // centre content only when it fits; scrolls when it doesn't
            dlg.setContentView(root)
            dlg.window?.setBackgroundDrawable(ColorDrawable(0xFF000000.toInt()))
            dlg.window?.setLayout(-1, -1)
            // The visit is reported only once the dialog is actually showing, and focus goes to
            // the main button so a D-pad can press it at once.
            dlg.setOnShowListener { seen(id); cta.requestFocus() }
            dlg.show()
        } catch (_: Throwable) {
            // celebration screen must never break the app
        }
    }
}
