/*
 * Builds a filterable notification inbox inside a dialog from a JSONArray of items. fill appends a
 * row of channel filter chips and a rows container to the given layout, then draw rebuilds the
 * rows for the selected channel. draw adds TODAY/EARLIER headers and one view per item from row,
 * which switches to a full-width banner for live items with an https image. Images are downloaded
 * on the IO dispatcher through img and kept in a shared in-memory LRU cache. Tapping any item
 * dismisses the dialog before its JSON reaches the caller's callback.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Inbox list UI: grouped feed, channel glyph badges,
 *  read-rails, pill chips, rich banners. */
object JalrozaInboxUi {

    /**
     * Holds up to 40 decoded bitmaps keyed by URL, shared by every list built here; LruCache's
     * default size of one per entry means this counts images, not bytes.
     */
    private val cache = LruCache<String, Bitmap>(40)
    /**
     * Converts dp to pixels by truncation; at density 2.75, 14dp gives 38.5 and becomes 38px.
     */
    private fun dp(c: Context, n: Int) = (n * c.resources.displayMetrics.density).toInt()
    /**
     * Uses the numeric weight 600 where API 28 supports it, and falls back to plain bold on older
     * devices.
     */
    private fun medium(): Typeface = if (Build.VERSION.SDK_INT >= 28)
        Typeface.create(Typeface.DEFAULT, 600, false) else Typeface.DEFAULT_BOLD
    private fun tv(c: Context, s: String, sp: Float, color: Int, strong: Boolean): TextView =
        TextView(c).apply { text = s; textSize = sp; setTextColor(color); if (strong) typeface = medium() }
    private fun shape(color: Int, radius: Int, c: Context, oval: Boolean = false) =
        GradientDrawable().apply {
            if (oval) shape = GradientDrawable.OVAL else cornerRadius = dp(c, radius).toFloat()
            setColor(color)
        }

    /**
     * Returns a cached bitmap at once; otherwise it downloads and decodes on the IO dispatcher
     * with 8-second connect and read timeouts.
     */
    suspend fun img(url: String): Bitmap? {
        cache.get(url)?.let { return it }
        val b = withContext(Dispatchers.IO) {
            // Any exception, from a bad URL, a network error or an undecodable stream, yields
            // null.
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                }
                try { conn.inputStream.use {
                    // inSampleSize 2 decodes at half width and half height, a quarter of the
                    // pixels, to keep each thumbnail's memory down.
                    BitmapFactory.decodeStream(it, null,
                        BitmapFactory.Options().apply { inSampleSize = 2 })
                } } finally { conn.disconnect() }
            } catch (e: Exception) { null }
        }
        // Only successful decodes are cached, so a failed URL is tried again on the next call.
        if (b != null) cache.put(url, b)
        return b
    }

    /**
     * Parses createdAt as UTC; an unparseable or missing value becomes 0, which ago shows as an
     * empty string.
     */
    private fun millis(s: String): Long = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(s)?.time ?: 0L
    } catch (e: Exception) { 0L }
    /**
     * Compares year and day-of-year in the device's default time zone, so the day boundary follows
     * local midnight even though timestamps are read as UTC.
     */
    private fun isToday(ms: Long): Boolean {
        val a = Calendar.getInstance(); val b = Calendar.getInstance().apply { timeInMillis = ms }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
    /**
     * Whole elapsed minutes pick the unit: 90 minutes gives "1h", 3000 gives "2d", and under one
     * minute gives "now".
     */
    private fun ago(ms: Long): String {
        val d = (System.currentTimeMillis() - ms) / 60000
        if (ms == 0L) return ""
        return if (d < 1) "now" else if (d < 60) "${d}m" else if (d < 1440) "${d / 60}h"
               else "${d / 1440}d"
    }

    /**
     * Unknown or empty channels get a bullet glyph and the grey tone, so any channel string still
     * renders.
     */
    private fun glyph(ch: String) = when (ch) {
        "episodes" -> "\u25B6"; "live" -> "\u25CF"; "social" -> "@"
        "updates" -> "\u2191"; "announcements" -> "!"; else -> "\u2022"
    }
    private fun tone(ch: String) = when (ch) {
        "episodes" -> 0xFF2DD4A8.toInt(); "live" -> 0xFFE5484D.toInt()
        "social" -> 0xFF5AA9FF.toInt(); "updates" -> 0xFFA78BFA.toInt()
        "announcements" -> 0xFFFFD23F.toInt(); else -> 0xFF8A9792.toInt()
    }
    /**
     * Dark glyph on an oval in the channel's tone; row overlays it at 22dp on the bottom-right of
     * an image tile.
     */
    private fun badge(c: Context, ch: String) = tv(c, glyph(ch), 11f, 0xFF0B0B0B.toInt(), true)
        .apply { gravity = Gravity.CENTER; background = shape(tone(ch), 11, c, oval = true) }
    private fun pill(c: Context, s: String, bg: Int, fg: Int) =
        tv(c, s, 11f, fg, true).apply {
            setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3))
            background = shape(bg, 6, c)
        }

    /**
     * The live card puts the image in the top 150dp and a dark strip with the title and one body
     * line at the bottom. It adds a Watch now pill at top-right and a LIVE pill at bottom-right.
     */
    private fun banner(a: Activity, d: Dialog, o: JSONObject, url: String, accent: Int,
                       onTap: (JSONObject) -> Unit): View {
        val box = FrameLayout(a).apply {
            background = shape(0xFF1C1C1C.toInt(), 14, a)
            // Clipping to the rounded background keeps the cropped image inside the corners.
            clipToOutline = true; outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        val iv = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        box.addView(iv, FrameLayout.LayoutParams(-1, dp(a, 150)))
        CoroutineScope(Dispatchers.Main).launch { img(url)?.let { iv.setImageBitmap(it) } }
        // status pill bottom-right
        val live = pill(a, "LIVE", 0xFFE5484D.toInt(), 0xFFFFFFFF.toInt())
        box.addView(live, FrameLayout.LayoutParams(-2, -2,
            Gravity.BOTTOM or Gravity.END).apply {
                setMargins(0, 0, dp(a, 10), dp(a, 14)) })
        val watch = pill(a, "Watch now", accent, 0xFFFFFFFF.toInt())
        box.addView(watch, FrameLayout.LayoutParams(-2, -2,
            Gravity.TOP or Gravity.END).apply {
                setMargins(0, dp(a, 10), dp(a, 10), 0) })
        val strip = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF111111.toInt())
            // The 70dp right padding keeps the text from running under the LIVE pill at the
            // bottom-right.
            setPadding(dp(a, 12), dp(a, 8), dp(a, 70), dp(a, 10))
        }
        strip.addView(tv(a, o.optString("title"), 15f, 0xFFFFFFFF.toInt(), true))
        strip.addView(tv(a, o.optString("body"), 12.5f, 0xFFD3D1C7.toInt(), false).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        box.addView(strip, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // The strip is added after the LIVE pill and also sits at the bottom, so without this it
        // would cover the pill.
        live.bringToFront()
        box.setOnClickListener { d.dismiss(); onTap(o) }
        // Sets its own LinearLayout params because draw adds the returned view without any.
        box.layoutParams = LinearLayout.LayoutParams(-1, dp(a, 212)).apply {
            setMargins(dp(a, 14), dp(a, 6), dp(a, 14), dp(a, 6)) }
        return box
    }

    private fun row(a: Activity, d: Dialog, o: JSONObject, accent: Int,
                    onTap: (JSONObject) -> Unit): View {
        val channel = o.optString("channel")
        val data = o.optJSONObject("data")
        val image = data?.optString("image") ?: ""
        // Only live items with an https image become banners; all others take the row layout
        // below.
        if (channel == "live" && image.startsWith("https://"))
            return banner(a, d, o, image, accent, onTap)

        // A missing unread flag counts as read, giving no tinted background and a transparent
        // rail.
        val unread = o.optBoolean("unread", false)
        val r = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10))
            if (unread) setBackgroundColor(0xFF161113.toInt())
        }
        // read-rail
        r.addView(View(a).apply {
            // The rail keeps its 3dp width even when transparent, so read and unread rows line up.
            tag = "udot"; setBackgroundColor(if (unread) accent else Color.TRANSPARENT)
        }, LinearLayout.LayoutParams(dp(a, 3), dp(a, 40)).apply {
            setMargins(0, 0, dp(a, 10), 0) })
        // subject tile + channel badge
        val tile = FrameLayout(a)
        val thumb = FrameLayout(a).apply {
            background = shape(0xFF1C1C1C.toInt(), 12, a)
            clipToOutline = true; outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        // Image values that are empty or not https are never fetched; the tile shows the channel
        // glyph in its tone instead.
        if (image.startsWith("https://")) {
            val iv = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            thumb.addView(iv, FrameLayout.LayoutParams(-1, -1))
            CoroutineScope(Dispatchers.Main).launch { img(image)?.let { iv.setImageBitmap(it) } }
        } else thumb.addView(tv(a, glyph(channel), 22f, tone(channel), true).apply {
            gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1))
        tile.addView(thumb, FrameLayout.LayoutParams(dp(a, 64), dp(a, 64)))
        // The badge is added only over a real image, because the glyph fallback already shows the
        // channel.
        if (image.startsWith("https://"))
            tile.addView(badge(a, channel), FrameLayout.LayoutParams(dp(a, 22), dp(a, 22),
                Gravity.BOTTOM or Gravity.END))
        r.addView(tile, LinearLayout.LayoutParams(dp(a, 64), dp(a, 64)))
        // copy
        val copy = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 12), 0, dp(a, 8), 0)
        }
        copy.addView(tv(a, o.optString("title"), 15f, 0xFFFFFFFF.toInt(), true))
        copy.addView(tv(a, o.optString("body"), 12.5f, 0xFF93A19B.toInt(), false).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        // Episodes rows get a Play pill on a translucent tint of the episodes tone.
        if (channel == "episodes") copy.addView(pill(a, "Play", 0x332DD4A8, 0xFF2DD4A8.toInt())
            .apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(a, 6) } })
        // Zero width with weight 1 lets the text column take all the space between the tile and
        // the time label.
        r.addView(copy, LinearLayout.LayoutParams(0, -2, 1f))
        // time
        r.addView(tv(a, ago(millis(o.optString("createdAt"))), 11f, 0xFF7C8984.toInt(), false))
        r.isClickable = true
        // Dismisses the dialog first, then hands the item's raw JSON to the caller.
        r.setOnClickListener { d.dismiss(); onTap(o) }
        return r
    }

    fun fill(a: Activity, d: Dialog, list: LinearLayout, items: JSONArray,
             onTap: (JSONObject) -> Unit) {
        // Array entries that are not JSON objects are dropped here and never shown.
        val all = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
        val accent = jalrozaAccent(a)
        var rows = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val chips = listOf("All" to "", "Episodes" to "episodes", "Live" to "live", "Social" to "social")
        val tabs = mutableListOf<TextView>()
        val tabsRow = LinearLayout(a).apply {
            setPadding(dp(a, 14), dp(a, 2), dp(a, 14), dp(a, 10)) }
        // Rebuilds the rows for a channel key, where an empty key means all, then restyles the
        // chips. tabs[i] must match chips[i], which holds because tabs are filled in chips order
        // before the first draw.
        fun draw(sel: String) {
            rows.removeAllViews()
            val shown = all.filter { sel.isEmpty() || it.optString("channel") == sel }
            if (shown.isEmpty()) rows.addView(tv(a, "Nothing here yet.", 14f,
                0xFF8A9792.toInt(), false).apply {
                    setPadding(dp(a, 20), dp(a, 24), dp(a, 20), 0) })
            var lastDay = ""
            for (o in shown) {
                // A header is added whenever the bucket differs from the previous item's, so items
                // ordered newest first give TODAY followed by EARLIER.
                val day = if (isToday(millis(o.optString("createdAt")))) "TODAY" else "EARLIER"
                if (day != lastDay) {
                    lastDay = day
                    rows.addView(tv(a, day, 11f, 0xFF8A9792.toInt(), false).apply {
                        typeface = Typeface.MONOSPACE; letterSpacing = 0.12f
                        setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 4)) })
                }
                rows.addView(row(a, d, o, accent, onTap))
            }
            chips.forEachIndexed { i, (_, key) ->
                val on = key == sel
                tabs[i].setTextColor(if (on) 0xFFFFFFFF.toInt() else 0xFFB4B2A9.toInt())
                tabs[i].background = shape(if (on) accent else 0xFF1C1C1C.toInt(), 16, a)
            }
        }
        chips.forEach { (label, key) ->
            tabs.add(tv(a, label, 12f, 0xFFFFFFFF.toInt(), true).apply {
                setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6))
                // Each chip redraws with its own key; tapping the already selected chip rebuilds
                // the same list.
                setOnClickListener { draw(key) }
            })
            tabsRow.addView(tabs.last(), LinearLayout.LayoutParams(-2, -2)
                .apply { marginEnd = dp(a, 8) })
        }
        list.addView(HorizontalScrollView(a).apply {
            isHorizontalScrollBarEnabled = false; addView(tabsRow) })
        list.addView(rows)
        // Must run after the chip loop, since draw indexes into tabs.
        draw("")
    }
}
