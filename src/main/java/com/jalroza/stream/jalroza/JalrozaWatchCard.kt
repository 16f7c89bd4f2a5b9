/*
 * Builds a themed "Watch it together" card in code and inserts it just before an anchor view in a
 * parent layout. The url argument is parsed as JSON and must describe a movie with an id. A view
 * tag stops the card from being added twice to the same parent. Colors come from theme attributes,
 * with fixed fallbacks. Tapping the card shows WatchTogetherDialog.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.jalroza.stream.R
import org.json.JSONObject

/**
 * Watch Together card inserted before [anchor] in [parent] for movies.
 * Tapping it opens WatchTogetherDialog for that movie.
 */
object JalrozaWatchCard {

    /**
     * The card carries this tag, so a repeated attach on the same parent finds it and adds
     * nothing.
     */
    private const val TAG = "jalroza_watch_card"

    /**
     * Returns the resolved raw value of theme attribute a, such as a color, or def when the theme
     * does not resolve it.
     */
    private fun Context.attr(a: Int, def: Int): Int {
        val tv = TypedValue()
        return if (theme.resolveAttribute(a, tv, true)) tv.data else def
    }

    fun attach(
        parent: ViewGroup?,
        anchor: View?,
        activity: FragmentActivity?,
        url: String?,
        title: String?,
        poster: String?
    ) {
        if (parent == null || anchor == null || activity == null
            || url.isNullOrBlank()) return

        // Only draw for movies with an id.
        val data = try { JSONObject(url) } catch (e: Exception) { return }
        if (data.optString("type") != "movie") return
        // A blank id leaves attach through the return inside ifBlank.
        val movieId = data.optString("id").ifBlank { return }

        // findViewWithTag also searches the parent's descendants.
        if (parent.findViewWithTag<View>(TAG) != null) return

        val ctx = parent.context
        // Sizes are in dp times density; 14 dp at density 2.0 gives 28 px of padding.
        val dp = ctx.resources.displayMetrics.density
        val accent = jalrozaAccent(ctx)

        val card = LinearLayout(ctx).apply {
            tag = TAG
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding((14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 14 * dp
                setStroke((1 * dp).toInt(), accent)
                setColor(ctx.attr(R.attr.boxItemBackground, 0x22000000))
            }
        }

        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(TextView(ctx).apply {
            text = "Watch it together"
            textSize = 15f
            setTextColor(ctx.attr(R.attr.textColor, 0xFFFFFFFF.toInt()))
        })
        texts.addView(TextView(ctx).apply {
            text = "Start a room for this movie and invite friends."
            textSize = 12f
            setTextColor(ctx.attr(R.attr.grayTextColor, 0xFF999999.toInt()))
        })
        // Zero width with weight 1 lets the text column take all the space the Start label leaves.
        card.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        card.addView(TextView(ctx).apply {
            text = "Start"
            textSize = 13f
            setTextColor(accent)
            setPadding((12 * dp).toInt(), (6 * dp).toInt(), (4 * dp).toInt(), (6 * dp).toInt())
        })

        // The whole card is the touch target; the Start label has no listener of its own.
        card.setOnClickListener {
            WatchTogetherDialog.newInstance(title.orEmpty(), movieId, poster.orEmpty())
                .show(activity.supportFragmentManager, "wt")
        }

        val lp = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            val m = (16 * dp).toInt()
            val v = (8 * dp).toInt()
            setMargins(m, v, m, v)
        }
        // An anchor that is not a direct child gives -1, and the card is then appended at the end.
        val idx = parent.indexOfChild(anchor)
        parent.addView(card, if (idx >= 0) idx else parent.childCount, lp)
    }
}
