package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.jalroza.stream.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * "Today in the Lounge" home-screen card.
 *
 * Shows the Lounge's daily question from /chat/lounge/nudge and how many
 * people have answered. The "Answer" button opens the Lounge tab. Dismissible
 * ("X" → hide for HIDE_DAYS). The views are built in code.
 */
object JalrozaLoungeCard {
    private const val PREFS = "jalroza_lounge_card"
    private const val TAG = "jalroza_lounge_card"
    private const val HIDE_DAYS = 3L
    /**
     * Held only in memory and shared by every holder; it resets to 0 when the process restarts, so
     * the first attach always loads.
     */
    private var lastLoad = 0L

    private fun dp(v: View, n: Int) = (n * v.resources.displayMetrics.density).toInt()
    private fun attr(v: View, a: Int): Int {
        val tv = TypedValue()
        v.context.theme.resolveAttribute(a, tv, true)
        // A theme attribute may point at a color resource or hold the color inline; a zero
        // resourceId means tv.data is the color itself.
        return if (tv.resourceId != 0) v.context.getColor(tv.resourceId) else tv.data
    }
    private fun tv(v: View, s: String, sp: Float, color: Int) = TextView(v.context).apply {
        text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
    }
    /**
     * With no stored value the default of 0 is always in the past, so the card is hidden only
     * after X has been pressed.
     */
    private fun hiddenNow(c: Context) =
        System.currentTimeMillis() < c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("hidden_until", 0L)

    /**
     * Asks the backend for today's question and shows the card in [holder].
     * While the card is locally hidden it is removed instead. Reloads at most
     * every 30 seconds unless the card is missing.
     */
    fun attach(holder: View) {
        val group = holder as? ViewGroup ?: return
        val ctx = holder.context
        if (hiddenNow(ctx)) {
            group.findViewWithTag<View>(TAG)?.let { group.removeView(it) }
            return
        }
        val now = System.currentTimeMillis()
        // Skips only when loaded under 30 s ago and the card is still present; at t=0 then t=10 s
        // with the card shown, the second call returns, but if the card is gone it reloads at
        // once.
        if (now - lastLoad < 30_000 && group.findViewWithTag<View>(TAG) != null) return
        // Stamped before the request, so a failed request also counts; a failure leaves no card,
        // so the next attach reloads anyway.
        lastLoad = now

        CoroutineScope(Dispatchers.Main).launch {
            val resp = withContext(Dispatchers.IO) {
                // Any exception, or a response that is not a JSON object, becomes null and shows
                // no card.
                try { JalrozaApi.get("/chat/lounge/nudge") as? JSONObject } catch (_: Exception) { null }
            }
            // Runs before the checks below, so there is never more than one tagged card, and a
            // failed or empty refresh also clears the old one.
            group.findViewWithTag<View>(TAG)?.let { group.removeView(it) }
            // A failed request or `show:false` means no card.
            if (resp == null || !resp.optBoolean("show", false)) return@launch
            val q = resp.optString("question", "")
            if (q.isBlank()) return@launch
            val answers = resp.optInt("answers", 0)
            val never = resp.optBoolean("neverPosted", false)

            group.addView(build(group, q, answers, never))
            // Visibility is set only when a card is added; the removal paths leave it as it was.
            group.visibility = View.VISIBLE
        }
    }

    private fun build(group: ViewGroup, q: String, answers: Int, never: Boolean): View {
        val primary = attr(group, androidx.appcompat.R.attr.colorPrimary)
        val textC   = attr(group, R.attr.textColor)
        val grayC   = attr(group, R.attr.grayTextColor)

        val root = LinearLayout(group.context).apply {
            tag = TAG
            orientation = LinearLayout.VERTICAL
            setPadding(dp(group, 16), dp(group, 14), dp(group, 16), dp(group, 14))
            background = GradientDrawable().apply {
                cornerRadius = dp(group, 16).toFloat()
                setColor(attr(group, R.attr.boxItemBackground))
                setStroke(dp(group, 1), primary)
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(
                    dp(group, 16),
                    dp(group, 8),
                    dp(group, 16),
                    dp(group, 8),
                )
            }
        }

        // Eyebrow row: "TODAY IN THE LOUNGE" label + dismiss X.
        val eyebrowRow = FrameLayout(group.context)
        val tag = tv(group, "TODAY IN THE LOUNGE", 11f, primary).apply {
            typeface = android.graphics.Typeface.MONOSPACE
            letterSpacing = 0.12f
        }
        eyebrowRow.addView(tag, FrameLayout.LayoutParams(-2, -2))
        val x = tv(group, "X", 14f, grayC).apply {
            setPadding(dp(group, 12), 0, 0, 0)
            // Hide for HIDE_DAYS; stays hidden across sessions until it lapses.
            setOnClickListener {
                // 3 × 24 × 3,600,000 = 259,200,000 ms, so the card is hidden for 72 hours from the
                // press.
                val until = System.currentTimeMillis() + HIDE_DAYS * 24L * 3_600_000L
                group.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong("hidden_until", until).apply()
                // attach() also checks hidden_until and removes the card, so it does not return
                // while the period runs.
                group.removeView(root)
            }
        }
        eyebrowRow.addView(x, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END })
        root.addView(eyebrowRow)

        // The question.
        root.addView(tv(group, q, 17f, textC).apply {
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setPadding(0, dp(group, 8), 0, dp(group, 4))
        })

        // Answer count, or a greeting if the user has never posted.
        val proof = when {
            // neverPosted takes precedence over the count, even when answers is above 0.
            never -> "Say hi to the Lounge"
            answers == 1 -> "1 answer so far"
            else -> "$answers answers so far"
        }
        root.addView(tv(group, proof, 12.5f, grayC))

        // "Answer" opens the Lounge tab via the top-level view's navigation item.
        root.addView(tv(group, "Answer", 14f, Color.BLACK).apply {
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(group, 20), dp(group, 9), dp(group, 20), dp(group, 9))
            background = GradientDrawable().apply { cornerRadius = dp(group, 20).toFloat(); setColor(primary) }
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(group, 10) }
            setOnClickListener {
                // Climbs parents until none is a View, reaching the top of the hierarchy; if no
                // navigation_lounge view exists there, the click does nothing.
                var top: View = root
                var p: View? = root
                while (p != null) {
                    top = p
                    p = p.parent as? View
                }
                top.findViewById<View>(R.id.navigation_lounge)?.performClick()
            }
        })
        return root
    }
}
