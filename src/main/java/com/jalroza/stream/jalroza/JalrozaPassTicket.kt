/*
 * Builds a "download pass" card and inserts it into a vertical LinearLayout just above a given
 * child, then asks the server for a dry-run quote to decide whether to show it. The attach method
 * does the whole job: it parses the JSON argument, removes any card left by an earlier call,
 * builds the card hidden, and starts a main-thread coroutine that calls JalrozaApi on the IO
 * dispatcher. When the reply arrives, the coroutine records the cost in JalrozaDownloadGate and
 * rebinds RecyclerViews that are direct children of the parent. It fills in and shows the card
 * only when the cost is positive.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalroza.stream.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object JalrozaPassTicket {

    private const val TAG = "vyn_pass_ticket"
    private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
    /**
     * Launched jobs run on the main thread, and the SupervisorJob keeps one failing job from
     * cancelling the others started here.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Truncates toward zero, so at density 2.75, 16 dp gives 44 px.
     */
    private fun dp(ctx: Context, value: Int): Int = (value * ctx.resources.displayMetrics.density).toInt()

    /**
     * Resolves references, so a theme attribute that points to a color resource yields the final
     * value; if the attribute is not in the theme, the given fallback is returned.
     */
    private fun attr(ctx: Context, attrId: Int, fallback: Int): Int {
        val typedValue = TypedValue()
        return if (ctx.theme.resolveAttribute(attrId, typedValue, true)) typedValue.data else fallback
    }

    private fun rounded(ctx: Context, color: Int, radius: Int, strokeColor: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(ctx, radius).toFloat()
            // A stroke color of 0 means no border, so a fully transparent stroke cannot be
            // requested.
            if (strokeColor != 0) setStroke(dp(ctx, 1), strokeColor)
        }

    private fun txt(ctx: Context, value: String, sp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = value
            textSize = sp
            setTextColor(color)
            if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }

    /**
     * Returns without changes unless parent is a LinearLayout, before is non-null and data is JSON
     * whose "c" field parses as a Long.
     */
    fun attach(
        parent: ViewGroup?,
        before: View?,
        act: Activity?,
        data: String?,
        movie: Boolean,
    ) {
        if (parent !is LinearLayout || before == null || data == null) return
        val json = runCatching { JSONObject(data) }.getOrNull() ?: return
        val contentId = json.optString("c").toLongOrNull() ?: return
        // A missing or unparsable "e" becomes 0, and the request then leaves episodeId out.
        val parsedEpisodeId = json.optString("e").toLongOrNull() ?: 0L
        val context = parent.context

        // Counts down so removals do not shift the indices still to be visited; this runs before
        // the anchor lookup because removal can change before's index.
        for (index in parent.childCount - 1 downTo 0) {
            if (parent.getChildAt(index).tag == TAG) parent.removeViewAt(index)
        }

        val anchor = parent.indexOfChild(before)
        // before must be a direct child of parent, or nothing is added.
        if (anchor < 0) return

        // Each literal is used only when the theme lacks the attribute.
        val card = attr(context, R.attr.primaryGrayBackground, 0xFF1C1C21.toInt())
        val ink = attr(context, R.attr.textColor, 0xFFFFFFFF.toInt())
        val gray = attr(context, R.attr.grayTextColor, 0xFFA3A3AB.toInt())

        val violet = jalrozaAccent(context)
        // A bright accent gets dark button text, and a darker accent gets white.
        val onViolet = if (ColorUtils.calculateLuminance(violet) > 0.4) 0xFF1A1305.toInt() else 0xFFFFFFFF.toInt()

        val row = LinearLayout(context).apply {
            tag = TAG
            orientation = LinearLayout.HORIZONTAL
            background = rounded(context, card, 18, 0x1FFFFFFF)
            // Added while GONE, so it takes no space unless the quote below reveals it.
            visibility = View.GONE
        }

        val left = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 16), dp(context, 12), dp(context, 16))
        }
        left.addView(txt(context, "DOWNLOAD PASS", 10f, violet, bold = true).apply { letterSpacing = 0.14f })
        val line1 = txt(context, "", 18f, ink, bold = true)
        val line2 = txt(context, "Again later, free.", 18f, gray, bold = true)
        val sub = txt(context, "Premium members download free.", 12f, gray)
        left.addView(line1, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(context, 8) })
        left.addView(line2)
        left.addView(sub, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(context, 8) })

        // Zero width with weight 1 lets the text column take whatever the fixed 96 dp balance
        // column leaves.
        row.addView(left, LinearLayout.LayoutParams(0, WRAP, 1f))

        val divider = View(context).apply { setBackgroundColor(0x26FFFFFF) }
        row.addView(
            divider,
            LinearLayout.LayoutParams(dp(context, 1), MATCH).apply {
                topMargin = dp(context, 14)
                bottomMargin = dp(context, 14)
            },
        )

        val right = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(context, 8), dp(context, 14), dp(context, 8), dp(context, 14))
        }
        right.addView(txt(context, "BALANCE", 10f, gray, bold = true).apply { letterSpacing = 0.12f })
        val balance = txt(context, "-", 30f, ink, bold = true)
        right.addView(balance)
        right.addView(txt(context, "credits", 11f, gray))
        val topUp = txt(context, "Get more", 12f, onViolet, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(context, 10), dp(context, 7), dp(context, 10), dp(context, 7))
            background = rounded(context, violet, 8, 0)
            // Does nothing unless the activity is a FragmentActivity, and runCatching drops any
            // exception thrown while showing the dialog.
            setOnClickListener {
                (act as? FragmentActivity)?.let { runCatching { ShopDialog().show(it.supportFragmentManager, "jalroza_shop") } }
            }
        }
        right.addView(topUp, LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(context, 8) })
        row.addView(right, LinearLayout.LayoutParams(dp(context, 96), WRAP))

        // Inserting at anchor pushes before down by one, which places the card directly above it.
        parent.addView(row, anchor, LinearLayout.LayoutParams(MATCH, WRAP).apply {
            topMargin = dp(context, 8)
            bottomMargin = dp(context, 8)
        })

        // Dry-run quote; the card stays hidden until a positive cost comes back.
        scope.launch {
            val response = withContext(Dispatchers.IO) {
                JalrozaApi.post(
                    "/downloads/pass",
                    buildMap {
                        put("contentId", contentId)
                        put("dry", true)
                        if (parsedEpisodeId > 0) put("episodeId", parsedEpisodeId)
                    },
                )
            } ?: return@launch
            if (!response.optBoolean("ok", false)) return@launch
            val cost = response.optInt("cost", 0)
            // Stored before the cost check, so a zero cost is recorded too, and then the adapters
            // are rebound.
            JalrozaDownloadGate.knownCost = cost
            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index)
                if (child is RecyclerView) child.adapter?.notifyDataSetChanged()
            }
            // For example, a reply of cost 0 ends here with the card still hidden.
            if (cost <= 0) return@launch
            // The "already" flag only matters for movies, so an episode always gets the priced
            // text, such as cost 5 giving "5 credits an episode."
            if (movie && response.optBoolean("already", false)) {
                line1.text = "Pass active."
                line2.text = "Download again, free."
            } else {
                line1.text = "$cost credits " + (if (movie) "a film." else "an episode.")
            }
            val remaining = response.optInt("balance", -1)
            // A missing balance defaults to -1 and is shown as "-".
            balance.text = if (remaining >= 0) remaining.toString() else "-"
            row.visibility = View.VISIBLE
        }
    }
}
