/*
 * Builds a horizontal rail of live-event cards and inserts it into a vertical LinearLayout just
 * after a given anchor view. attach finds or creates a tagged container and throttles reloads. It
 * fetches the live list off the main thread, then rebuilds a header and up to 12 cards made by
 * card. Each card loads its poster through poster, which shares one in-memory LRU cache with every
 * other card. A tap on a card stores the event id in JalrozaHomeRows before navigating.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.Navigation
import com.jalroza.stream.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// "Live now" rail inserted below an anchor view. Each card shows the poster on top
// with the event info below, and a tap on the whole card opens the Live tab.
// Reloads at most every 30 seconds while it already has content.
object JalrozaLiveRow {
    /**
     * LruCache counts entries here because sizeOf is not overridden, so it holds at most 24
     * posters keyed by URL.
     */
    private val cache = LruCache<String, Bitmap>(24)

    /**
     * The result is truncated toward zero, so at density 2.75, 12dp becomes 33 pixels.
     */
    private fun dp(v: View, n: Int) = (n * v.resources.displayMetrics.density).toInt()
    private fun attr(v: View, a: Int): Int {
        val tv = TypedValue(); v.context.theme.resolveAttribute(a, tv, true)
        // When the attribute resolves to a color resource, that resource is read; otherwise the
        // raw data is used as the color int.
        return if (tv.resourceId != 0) v.context.getColor(tv.resourceId) else tv.data
    }
    private fun tv(v: View, s: String, sp: Float, color: Int) = TextView(v.context).apply {
        text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
    }
    private fun pill(v: View, s: String, bg: Int) = tv(v, s, 11f, 0xFFFFFFFF.toInt()).apply {
        typeface = Typeface.DEFAULT_BOLD
        setPadding(dp(v, 8), dp(v, 3), dp(v, 8), dp(v, 3))
        background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(v, 6).toFloat() }
    }

    /**
     * The cache is checked on the calling thread, and only a miss goes to the network on the IO
     * dispatcher.
     */
    private suspend fun poster(url: String): Bitmap? {
        cache.get(url)?.let { return it }
        val bmp = withContext(Dispatchers.IO) {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                // inSampleSize 2 halves each dimension, so a 1000x600 poster decodes as 500x300.
                val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
                try { c.inputStream.use { BitmapFactory.decodeStream(it, null, opts) } } finally { c.disconnect() }
            } catch (_: Exception) { null }
        }
        if (bmp != null) cache.put(url, bmp)
        return bmp
    }

    fun card(t: View, e: VlEvent): View {
        val ctx = t.context
        // Outer container: FIT_CENTER image on dark + a bottom info bar +
        // whole card is one tap target that opens the Live tab.
        val card = FrameLayout(ctx).apply {
            background = GradientDrawable().apply { setColor(0xFF2C2C2A.toInt()); cornerRadius = dp(t, 12).toFloat() }
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            isFocusable = true
        }
        val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        card.addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(t, 140)))
        val posterUrl = e.poster
        if (!posterUrl.isNullOrBlank()) {
            // Each poster load runs in its own scope that is not tied to a lifecycle, and the
            // bitmap is set on the main thread once it arrives.
            CoroutineScope(Dispatchers.Main).launch { poster(posterUrl)?.let { img.setImageBitmap(it) } }
        } else {
            // Without a poster, the uppercased sport name fills the card, centered.
            card.addView(tv(t, e.sport.uppercase(), 18f, 0xFFB4B2A9.toInt()).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // LIVE badge (overlays the poster).
        card.addView(pill(t, "LIVE", 0xFFE5484D.toInt()),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM)
                .apply { setMargins(0, 0, dp(t, 10), dp(t, 14)) })
        // The viewer pill appears only for a positive count.
        if (e.viewers > 0) {
            card.addView(pill(t, "${e.viewers} watching", 0x8C000000.toInt()),
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP)
                    .apply { setMargins(0, dp(t, 10), dp(t, 10), 0) })
        }
        // Bottom info bar: team vs team + league (or sport).
        val info = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF111111.toInt())
            // The 70dp right padding keeps the text clear of the LIVE badge at the bottom end.
            setPadding(dp(t, 12), dp(t, 8), dp(t, 70), dp(t, 10))
        }
        // This drops a dangling "vs" when teamB is blank: "Final vs " trims to "Final vs", then
        // loses " vs" and becomes "Final". With both teams blank, the result is an empty string.
        val title = "${e.teamA} vs ${e.teamB}".trimEnd().removeSuffix(" vs").trim()
        info.addView(tv(t, title, 14f, 0xFFFFFFFF.toInt()).apply {
            typeface = Typeface.DEFAULT_BOLD; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        // The league is shown, or the sport when the league is blank.
        info.addView(tv(t, e.league.ifBlank { e.sport }, 11f, 0xFFB4B2A9.toInt()).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        card.addView(info, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        // Tap anywhere -> remember the event and open the Live tab.
        card.setOnClickListener { v ->
            try {
                // The id is stored before navigating so the Live destination can read it, and any
                // exception here leaves the tap with no effect.
                JalrozaHomeRows.liveId = e.id
                Navigation.findNavController(v)
                    .navigate(R.id.navigation_live)
            } catch (_: Exception) {}
        }
        return card
    }

    /**
     * This value is shared by every anchor, because the object is a singleton.
     */
    private var lastLoad = 0L

    fun attach(anchor: View) {
        // attach does nothing unless the anchor sits in a vertical LinearLayout.
        val parent = anchor.parent as? LinearLayout ?: return
        if (parent.orientation != LinearLayout.VERTICAL) return
        // Looking the container up by its tag lets repeated calls reuse one container instead of
        // inserting another.
        var box = parent.findViewWithTag<LinearLayout>("jalroza_live_row")
        if (box == null) {
            box = LinearLayout(anchor.context).apply { tag = "jalroza_live_row"; orientation = LinearLayout.VERTICAL; visibility = View.GONE }
            parent.addView(box, parent.indexOfChild(anchor) + 1,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val now = System.currentTimeMillis()
        // A load is skipped only if the last one started under 30 seconds ago and the container
        // already has content, so an empty container reloads on every call.
        if (now - lastLoad < 30_000 && box.childCount > 0) return
        lastLoad = now
        CoroutineScope(Dispatchers.Main).launch {
            // A failure or a null response is treated as no live events, which hides the rail.
            val live = try { withContext(Dispatchers.IO) { JalrozaLive.list() }?.live ?: emptyList() } catch (_: Exception) { emptyList<VlEvent>() }
            // The old content is cleared before the rebuild so cards are not duplicated.
            box.removeAllViews()
            if (live.isEmpty()) { box.visibility = View.GONE; return@launch }
            val onBg = attr(box, com.jalroza.stream.R.attr.textColor)
            box.addView(tv(box, "\u25CF  Live now  (${live.size})", 16f, onBg).apply {
                setPadding(dp(box, 12), dp(box, 12), dp(box, 12), dp(box, 8))
            })
            // Horizontal row of wide LIVE cards.
            val row = LinearLayout(box.context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(box, 12), 0, dp(box, 12), dp(box, 4))
            }
            // The header counts every event, but at most 12 cards are built.
            live.take(12).forEach { ev ->
                row.addView(card(box, ev), LinearLayout.LayoutParams(dp(box, 260), dp(box, 196)).apply { marginEnd = dp(box, 10) })
            }
            box.addView(HorizontalScrollView(box.context).apply {
                isHorizontalScrollBarEnabled = false; addView(row)
            })
            box.visibility = View.VISIBLE
        }
    }
}
