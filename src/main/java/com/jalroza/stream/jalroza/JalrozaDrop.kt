/*
 * Shows a promotional card on a vertical LinearLayout, filled from the JSON that JalrozaApi
 * returns for "/drop/tonight", with a once-per-second countdown and optional reminder action.
 * attach creates or finds the card, then either re-renders the cached response or fetches a new
 * one off the main thread and renders it on Main. render rebuilds the card's views from that JSON,
 * computes endAt, and starts a tick loop on the shared main-looper Handler. The object-level
 * cache, lastLoad, cacheAt and endAt are shared by every attach and render, so only one countdown
 * is meant to run at a time.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.core.view.doOnAttach

import com.jalroza.stream.utils.ImageLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

object JalrozaDrop {

    /**
     * Marks the card so a later attach finds and reuses it rather than adding a second one.
     */
    private const val TAG = "jalroza_drop_card"
    private const val GOLD  = 0xFFF2B33D.toInt()
    private const val GOLD2 = 0xFFFFD98A.toInt()
    private const val RED   = 0xFFC1121F.toInt()
    private const val MUTED = 0xFFA8968A.toInt()

    /**
     * Carries the countdown ticks; render clears every pending message on it before starting a new
     * loop.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Last "/drop/tonight" response; nulled when the countdown reaches zero and patched in place
     * when a reminder succeeds.
     */
    private var cache: JSONObject? = null
    /**
     * Time of the last fetch start; a cached response is reused only while less than 60,000 ms
     * have passed since it.
     */
    private var lastLoad = 0L
    /**
     * Set to the attach time that began the fetch, not to when the response arrived, so re-renders
     * from cache keep the same end time.
     */
    private var cacheAt = 0L
    /**
     * Absolute end time in epoch milliseconds that each tick counts down to.
     */
    private var endAt = 0L

    /**
     * Rounds to nearest, e.g. 12 dp at density 2.75 gives 33 + 0.5, truncated to 33 px.
     */
    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Walks the ContextWrapper chain through baseContext; null when no FragmentActivity wraps the
     * view's context.
     */
    private fun act(v: View): FragmentActivity? {
        var c: Context? = v.context
        while (c is ContextWrapper) { if (c is FragmentActivity) return c; c = c.baseContext }
        return null
    }

    private fun tv(c: Context, s: String, sp: Float, col: Int, bold: Boolean = false) = TextView(c).apply {
        text = s; textSize = sp; setTextColor(col)
        if (bold) setTypeface(null, Typeface.BOLD)
    }

    /**
     * Example: 3,725,000 ms is 3725 s, giving "01", "02", "05"; negatives clamp to zero, and hours
     * are not capped, so 100 hours shows "100".
     */
    private fun fmt(ms: Long): Triple<String, String, String> {
        val s = (ms / 1000L).coerceAtLeast(0L)
        return Triple(String.format("%02d", s / 3600),
            String.format("%02d", (s % 3600) / 60),
            String.format("%02d", s % 60))
    }

    /**
     * Does nothing unless root is a LinearLayout and a token is set; every exception is swallowed,
     * so a failure leaves the screen as it was.
     */
    fun attach(root: View) {
        try {
            val col = root as? LinearLayout ?: return
            if (JalrozaApi.token.isBlank()) return
            // Reuse keeps repeated attaches from stacking cards; a new card starts hidden until
            // render has content.
            var card = col.findViewWithTag<FrameLayout>(TAG)
            if (card == null) {
                card = FrameLayout(col.context).apply {
                    tag = TAG; visibility = View.GONE
                }
                // place right after the preview pager text, else at the end
                val ctx = col.context
                val carouselId = ctx.resources.getIdentifier("home_preview_viewpager_text", "id", ctx.packageName)
                var idx = col.childCount
                // Scans all children, so the last one with the looked-up id decides the slot; with
                // no match the card goes last.
                for (i in 0 until col.childCount)
                    if (col.getChildAt(i).id == carouselId) idx = i + 1
                col.addView(card, idx, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { leftMargin = dp(ctx, 12); rightMargin = dp(ctx, 12)
                    topMargin = dp(ctx, 6); bottomMargin = dp(ctx, 8) })
            }
            val now = System.currentTimeMillis()
            // The 60-second window only applies once a response is cached; with no cache yet every
            // call starts a fetch.
            cache?.let { if (now - lastLoad < 60_000) { render(card, it); return } }
            lastLoad = now
            val target = card
            CoroutineScope(Dispatchers.Main).launch {
                // A null response ends the coroutine without touching the card, so a new card
                // stays hidden.
                val r = withContext(Dispatchers.IO) { JalrozaApi.get("/drop/tonight") } ?: return@launch
                cache = r; cacheAt = now
                render(target, r)
            }
        } catch (_: Throwable) { }
    }

    /**
     * Rebuilds the whole card from j each time, so it is safe to call again with the cached
     * object.
     */
    private fun render(card: FrameLayout, j: JSONObject) {
        val ctx = card.context
        val d = j.optJSONObject("drop")
        // Example: a seconds_left of 5400 puts endAt 5,400,000 ms after that response's load. A
        // missing value gives endAt = load time, and the first tick hides the card.
        endAt = cacheAt + j.optLong("seconds_left", 0) * 1000L
        // Detaching the old root also stops its tick loop, whose first check is that root's
        // parent.
        card.removeAllViews()
        // No "drop" object hides the card, with endAt already updated.
        if (d == null) { card.visibility = View.GONE; return }

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 14), dp(ctx, 14), dp(ctx, 14), dp(ctx, 14))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF1D1240.toInt(), 0xFF0E0820.toInt(), 0xFF2A0A10.toInt())).apply {
                cornerRadius = dp(ctx, 22).toFloat()
                setStroke(dp(ctx, 1), 0x8CFFD98A.toInt())
            }
            elevation = dp(ctx, 6).toFloat()
        }

        // header: badge + moon
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(tv(ctx, "● MIDNIGHT DROP", 10f, 0xFF1A0B0B.toInt(), true).apply {
            typeface = Typeface.MONOSPACE; letterSpacing = 0.15f
            setPadding(dp(ctx, 8), dp(ctx, 3), dp(ctx, 8), dp(ctx, 3))
            background = GradientDrawable().apply { setColor(GOLD); cornerRadius = dp(ctx, 8).toFloat() }
        })
        // Weighted zero-width spacer pushes the moon to the right edge.
        head.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
        head.addView(View(ctx).apply { background = Moon(0xFF0E0820.toInt()) },
            LinearLayout.LayoutParams(dp(ctx, 36), dp(ctx, 36)))
        root.addView(head)

        // poster + text row
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(ctx, 10), 0, 0) }
        val poster = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            background = GradientDrawable().apply {
                setColor(0xFF1A0B0B.toInt()); cornerRadius = dp(ctx, 12).toFloat()
                setStroke(dp(ctx, 1), 0x66FFD98Au.toInt())
            }
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Loader failures are ignored, leaving the dark rounded background in place of the
            // poster.
            try { with(ImageLoader) { loadImage(d.optString("poster"), null) } } catch (_: Throwable) {}
        }
        row.addView(poster, LinearLayout.LayoutParams(dp(ctx, 78), dp(ctx, 112)))
        val txt = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(ctx, 12), 0, 0, 0) }
        // optString gives "" for missing keys, so trim removes the stray space when either part is
        // absent.
        txt.addView(tv(ctx, "${d.optString("title")} ${d.optString("label")}".trim(), 18f, 0xFFFFFFFF.toInt(), true).apply {
            maxLines = 2
        })
        txt.addView(tv(ctx, "Free in full HD for everyone until 12am tonight.", 12f, 0xFFD9CBBD.toInt()).apply {
            setPadding(0, dp(ctx, 4), 0, 0)
        })
        // countdown cells
        val cdRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(ctx, 10), 0, 0) }
        // Filled in HRS, MIN, SEC order, which is why the tick writes indices 0, 1, 2 as hours,
        // minutes, seconds.
        val cells = ArrayList<TextView>()
        listOf("HRS", "MIN", "SEC").forEach { lab ->
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
                background = GradientDrawable().apply {
                    setColor(0x73000000); cornerRadius = dp(ctx, 10).toFloat()
                    setStroke(dp(ctx, 1), 0x40FFD98AU.toInt())
                }
            }
            val num = tv(ctx, "00", 20f, GOLD2, true).apply { typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); gravity = Gravity.CENTER }
            cells += num
            cell.addView(num)
            cell.addView(tv(ctx, lab, 8.5f, MUTED).apply { typeface = Typeface.MONOSPACE; gravity = Gravity.CENTER })
            cdRow.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                rightMargin = dp(ctx, 5) })
        }
        txt.addView(cdRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        row.addView(txt, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(row)

        // CTA
        val drop = d.optString("content_id")
        val cta = tv(ctx, "▶  Watch free", 14f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(ctx, 11), 0, dp(ctx, 11))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFFFF4A55.toInt(), RED, 0xFF7A0A12.toInt())).apply {
                cornerRadius = dp(ctx, 14).toFloat()
            }
            isFocusable = true
            // A blank content_id or a view with no FragmentActivity makes the click do nothing.
            setOnClickListener { v ->
                val a = act(v) ?: return@setOnClickListener
                if (drop.isNotBlank()) JalrozaPushNav.openSeries(a, drop)
            }
        }
        root.addView(cta, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })

        // reminder (only within the last 3 hours)
        if (j.optLong("seconds_left", 0) < 3 * 3600) {
            // Uses seconds_left as stored in the response, so a missing value (0) also shows this
            // line.
            val reminded = j.optBoolean("reminded", false)
            val rem = tv(ctx, if (reminded) "We'll ping you at 12am for the next drop"
                        else "Remind me at 12am for the next drop", 12f, GOLD2).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(ctx, 10), 0, 0)
                // Already-reminded text gets no listener; otherwise a success changes only the
                // text, leaving the listener attached.
                if (!reminded) setOnClickListener { btn ->
                    CoroutineScope(Dispatchers.Main).launch {
                        val r = withContext(Dispatchers.IO) { JalrozaApi.post("/drop/remind", emptyMap()) }
                        val ok = r?.optBoolean("ok", false) == true
                        if (ok) {
                            (btn as TextView).text = "We'll ping you at 12am for the next drop"
                            // Patching the cache makes a re-render within the 60-second window
                            // show the reminded text without refetching.
                            cache?.put("reminded", true)
                        } else Toast.makeText(btn.context, "Could not set the reminder.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            root.addView(rem)
        }

        card.addView(root)
        card.visibility = View.VISIBLE

        // live countdown
        val tick = object : Runnable {
            // Each tick reads the current clock against endAt, so skipped or late ticks don't
            // drift the display.
            override fun run() {
                // The loop stops once this render's content is replaced or the card leaves the
                // window. A card that is detached but still parented resumes when attached again.
                if (root.parent !== card) return
                // A card removed from its parent is abandoned; doOnAttach reposts this same
                // runnable on the next attach.
                if (card.isAttachedToWindow.not()) { if (card.parent != null) card.doOnAttach { main.post(this) }; return }
                val ms = endAt - System.currentTimeMillis()
                // Reaching zero hides the card and drops the cache, so the next attach fetches
                // fresh.
                if (ms <= 0) { card.visibility = View.GONE; cache = null; return }
                val (h, m, s) = fmt(ms)
                cells[0].text = h; cells[1].text = m; cells[2].text = s
                main.postDelayed(this, 1000)
            }
        }
        // Cancels the previous render's pending tick so only this loop updates the shared
        // handler's card.
        main.removeCallbacksAndMessages(null)
        tick.run()
    }

    // moon = a gold disc with the card's own colour bitten out
    private class Moon(private val bg: Int) : Drawable() {
        /**
         * Reused across draws; its colour and shadow are reset on every call.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(canvas: Canvas) {
            val r = bounds
            // Example: 72 x 72 px bounds give s = 36, a disc of radius 28.8 with a glow of radius
            // 21.6.
            val s = minOf(r.width(), r.height()) / 2f
            val cx = r.exactCenterX(); val cy = r.exactCenterY()
            p.color = 0xFFF7DC9Au.toInt(); p.setShadowLayer(s * 0.6f, 0f, 0f, 0x99F2B33Du.toInt())
            canvas.drawCircle(cx, cy, s * 0.8f, p); p.clearShadowLayer()
            p.color = bg // bite a second circle out of it
            // Same example: the bite is centred 13.68 px left and 7.92 px above centre with radius
            // 25.92, leaving a crescent on the lower right.
            canvas.drawCircle(cx - s * 0.38f, cy - s * 0.22f, s * 0.72f, p)
        }
        override fun setAlpha(a: Int) { p.alpha = a }
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
        /**
         * Always reports translucent, since everything outside the disc is left undrawn.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
