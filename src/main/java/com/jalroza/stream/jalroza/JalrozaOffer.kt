/*
 * Builds a server-driven offer card inside a home-screen LinearLayout and a full-screen Dialog,
 * both from the JSON returned by the "/offer" request. attach finds or inserts a tagged
 * FrameLayout. It then renders the in-memory response if it is under two minutes old, or fetches a
 * new one on the IO dispatcher and renders it on Main. render rebuilds the card, starts a
 * 30-second countdown on a shared main-thread Handler and calls maybePopup. maybePopup uses
 * SharedPreferences keys and an in-memory flag to decide whether to open show after a short delay.
 * show builds the dialog with a per-second countdown that stops on dismiss, and both the card
 * button and the dialog CTA lead to openShop.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.core.view.doOnAttach

import com.jalroza.stream.utils.ImageLoader

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Server-driven offer: an in-feed card on the home screen plus a full-screen popup.
object JalrozaOffer {

    private const val TAG = "jalroza_offer_card"

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 12 dp at density
     * 2.625 gives 31.5 + 0.5 = 32 px.
     */
    fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Unwraps ContextWrapper layers until it reaches a FragmentActivity or a non-wrapper context,
     * and returns null when none is found, so click handlers then do nothing.
     */
    private fun act(v: View): FragmentActivity? {
        var c: Context = v.context
        while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
        return c as? FragmentActivity
    }

    /**
     * An explicit JSON null becomes an empty string, because org.json's optString would otherwise
     * return the text "null".
     */
    private fun JSONObject.optText(k: String) = if (isNull(k)) "" else optString(k, "")

    /**
     * Centered TextView without font padding; the typeface changes only when a font is passed.
     */
    private fun text(c: Context, t: CharSequence, sp: Float, color: Int, font: Typeface? = null) =
        TextView(c).apply {
            text = t; textSize = sp; setTextColor(color)
            font?.let { typeface = it }
            gravity = Gravity.CENTER; includeFontPadding = false
        }

    /**
     * The stroke is applied only for a positive width, so the defaults give a fill-only rounded
     * shape.
     */
    private fun bg(color: Int, radius: Float, stroke: Int = 0, strokeW: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color); cornerRadius = radius
            if (strokeW > 0) setStroke(strokeW, stroke)
        }

    /**
     * Works in whole seconds with negatives clamped to zero and truncates rather than rounds; for
     * example, 90,061,000 ms is 90061 s, so d = 1 and h = 3661 / 3600 = 1, giving "1d 1h".
     */
    fun leftText(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60
        return if (d > 0) "${d}d ${h}h" else "${h}h ${m}m"
    }

    // number/label cells for the modal countdown
    fun cells(ms: Long): List<Pair<String, String>> {
        // Always returns exactly three pairs, which the dialog ticker relies on when it indexes
        // 0..2; for example, 3725 s is under a day, so it gives "01" HRS, "02" MIN and "05" SEC.
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 86400) {
            listOf(f(s / 86400) to "DAYS", f((s % 86400) / 3600) to "HRS", f((s % 3600) / 60) to "MIN")
        } else listOf(f(s / 3600) to "HRS", f((s % 3600) / 60) to "MIN", f(s % 60) to "SEC")
    }
    /**
     * Locale.US keeps the padded digits ASCII whatever the device locale.
     */
    private fun f(n: Long) = String.format(Locale.US, "%02d", n)

    /**
     * Produces "was <oldPrice>" with strikethrough and a colour span over the price only, then
     * appends the note behind a separator when both are present; when both are empty the text is
     * empty.
     */
    private fun oldLine(o: JSONObject, t: OfferTheme): CharSequence {
        val sb = SpannableStringBuilder()
        val old = o.optText("oldPrice")
        if (old.isNotEmpty()) {
            sb.append("was ")
            // The span start is taken after "was " so that only the price is struck and coloured.
            val s = sb.length; sb.append(old)
            sb.setSpan(StrikethroughSpan(), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(ForegroundColorSpan(0xFFE63946.toInt()), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val note = o.optText("note")
        if (note.isNotEmpty()) { if (sb.isNotEmpty()) sb.append("  ·  "); sb.append(note) }
        return sb
    }

    /**
     * The background is a left-to-right gradient from btnA to btnB, with a 26 dp corner radius
     * when roundBtn is set and 14 dp otherwise.
     */
    private fun button(c: Context, label: String, t: OfferTheme) = TextView(c).apply {
        text = label; textSize = 16f; setTextColor(t.btnText); setTypeface(null, Typeface.BOLD)
        gravity = Gravity.CENTER; isFocusable = true; isClickable = true
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(t.btnA, t.btnB)).apply {
            cornerRadius = dp(c, if (t.roundBtn) 26 else 14).toFloat()
        }
    }

    // Opens the shop dialog.
    fun openShop(a: FragmentActivity) {
        // Any exception from showing the dialog is swallowed, so a failed open leaves the screen
        // unchanged.
        try { ShopDialog().show(a.supportFragmentManager, "jalroza_shop") } catch (_: Throwable) {}
    }

    // ----- home card ---------------------------------------------------------

    private var cache: JSONObject? = null; private var lastLoad = 0L
    /**
     * Set once a popup is scheduled; because it lives in the object, it blocks further non-preview
     * popups for the rest of the process, even on later days.
     */
    private var popupDone = false
    /**
     * One Handler is shared by every card, and render clears all its callbacks, so only the newest
     * render's ticker stays queued.
     */
    private val cardH = Handler(Looper.getMainLooper())

    /**
     * Returns silently when the view is not a LinearLayout or the API token is blank, and every
     * exception is swallowed.
     */
    fun attach(cards: View) {
        try {
            val root = cards as? LinearLayout ?: return
            if (JalrozaApi.token.isBlank()) return
            JalrozaThanks.check(root)
            // The tag lets repeated attach calls reuse one card instead of inserting duplicates.
            var card = root.findViewWithTag<FrameLayout>(TAG)
            if (card == null) {
                val c = root.context
                card = FrameLayout(c).apply { tag = TAG; visibility = View.GONE }
                // The index defaults to the end and moves to just after the last child that has
                // this id or a drop/premiere tag; for example, with children [A, viewpager, B,
                // drop card, C], idx becomes 4 and the card lands between the drop card and C.
                val vp = c.resources.getIdentifier("home_preview_viewpager_text", "id", c.packageName)
                var idx = root.childCount
                for (i in 0 until root.childCount) {
                    val ch = root.getChildAt(i)
                    if (ch.id == vp) idx = i + 1
                    if (ch.tag == "jalroza_drop_card" || ch.tag == "jalroza_premiere_card") idx = i + 1
                }
                val lp = LinearLayout.LayoutParams(-1, -2).apply {
                    leftMargin = dp(c, 12); rightMargin = dp(c, 12)
                    topMargin = dp(c, 6); bottomMargin = dp(c, 8)
                }
                root.addView(card, idx, lp)
            }
            val c = cache
            // The cached response is reused when it is under 120 s old; lastLoad is stamped when a
            // load starts, not when it succeeds.
            if (c != null && System.currentTimeMillis() - lastLoad < 120_000L) render(card, c)
            else load(card)
        } catch (_: Throwable) {}
    }

    /**
     * The request runs on IO and the result is handled on Main; an exception or a null result
     * leaves the card as it was, hidden if it is new.
     */
    private fun load(card: FrameLayout) {
        lastLoad = System.currentTimeMillis()
        CoroutineScope(Dispatchers.Main).launch {
            val o = try { withContext(Dispatchers.IO) { JalrozaApi.get("/offer") } }
                    catch (_: Throwable) { null } ?: return@launch
            // The response is cached before rendering, so a later attach within two minutes
            // renders from memory.
            cache = o; render(card, o)
        }
    }

    /**
     * Previous ticks and child views are cleared first so that re-rendering neither stacks views
     * nor runs two loops. The card is hidden when there is no "offer" object or when endsAtMs lies
     * in the past; a value of 0 or a missing value means no end time.
     */
    private fun render(card: FrameLayout, root: JSONObject) {
        val c = card.context
        cardH.removeCallbacksAndMessages(null)
        card.removeAllViews()
        val o = root.optJSONObject("offer")
        val ends = o?.optLong("endsAtMs", 0) ?: 0L
        if (o == null || (ends > 0 && ends < System.currentTimeMillis())) {
            card.visibility = View.GONE
            return
        }
        // The theme is chosen from the offer's scene text.
        val t = JalrozaOfferThemes.of(o.optText("scene"))

        val box = FrameLayout(c).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(t.bgTop, t.bgBot)).apply {
                cornerRadius = dp(c, 20).toFloat()
                setStroke(dp(c, 1), 0x8CFFD98A.toInt())
            }
            // Clipping to the outline makes the art and the scrim follow the rounded background.
            clipToOutline = true
            elevation = dp(c, 6).toFloat()
            isFocusable = true; isClickable = true
        }
        // A non-empty imageUrl takes precedence over the generated OfferArt, which is drawn more
        // opaquely.
        val img = o.optText("imageUrl")
        if (img.isNotEmpty()) {
            ImageView(c).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                alpha = 0.55f
                try { ImageLoader.loadImage(this, img) } catch (_: Throwable) {}
                box.addView(this, FrameLayout.LayoutParams(-1, -1))
            }
        } else box.addView(OfferArt(c, o.optText("scene")).apply { alpha = 0.85f },
            FrameLayout.LayoutParams(-1, -1))
        // Left-to-right scrim over the art so the text stays readable.
        box.addView(View(c).apply {
            // Each colour keeps bgBot's RGB and replaces the alpha byte, F0 on the left and 10 on
            // the right, so the scrim fades from nearly opaque to nearly clear.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                (t.bgBot and 0xFFFFFF) or 0xF0000000.toInt(), (t.bgBot and 0xFFFFFF) or 0x10000000))
        }, FrameLayout.LayoutParams(-1, -1))

        val col = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14))
        }
        val kicker = o.optText("kicker")
        // The kicker falls back to "SPECIAL OFFER" when it is empty.
        col.addView(text(c, kicker.ifEmpty { "SPECIAL OFFER" }, 15f, t.kicker, t.kickerFont).apply {
            gravity = Gravity.START; letterSpacing = 0.08f
        })
        val priceRow = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM }
        priceRow.addView(text(c, o.optText("price"), 46f, t.price, t.priceFont).apply {
            gravity = Gravity.START
            setShadowLayer(dp(c, 10).toFloat(), 0f, 0f, 0x99FFC840.toInt())
        })
        priceRow.addView(text(c, oldLine(o, t), 12f, t.muted).apply {
            gravity = Gravity.START; setPadding(dp(c, 8), 0, 0, dp(c, 8))
        })
        col.addView(priceRow)
        // Starts empty; the ticker below fills it in.
        val timer = text(c, "", 12f, t.text).apply { gravity = Gravity.START }
        col.addView(timer)

        // CTA row, pushed to the right by a weighted spacer.
        val ctaRow = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(c, 10), 0, 0) }
        // The zero-width spacer with weight 1 takes the remaining width, which pushes the button
        // right.
        ctaRow.addView(View(c), LinearLayout.LayoutParams(0, 1, 1f))
        val btn = button(c, o.optText("button").ifEmpty { "Upgrade" }, t)
            .apply { textSize = 14f; setPadding(dp(c, 18), 0, dp(c, 18), 0) }
        ctaRow.addView(btn, LinearLayout.LayoutParams(-2, dp(c, 42)))
        col.addView(ctaRow, LinearLayout.LayoutParams(-1, -2))

        box.addView(col, FrameLayout.LayoutParams(-1, -2))
        // The button consumes its own click and opens the shop directly, while a tap elsewhere on
        // the box opens the popup with the same JSON.
        btn.setOnClickListener { act(it)?.let { a -> openShop(a) } }
        box.setOnClickListener { act(it)?.let { a -> show(a, o) } }
        card.addView(box, FrameLayout.LayoutParams(-1, dp(c, 168)))
        card.visibility = View.VISIBLE

        // Countdown ticker, refreshed every 30 seconds; shows the headline when there is no end time.
        val tick = object : Runnable {
            override fun run() {
                // The loop stops once this render's content is replaced or the card leaves the
                // window. A card that is detached but still parented resumes when attached again.
                if (box.parent !== card) return
                if (card.isAttachedToWindow.not()) { if (card.parent != null) card.doOnAttach { cardH.post(this) }; return }
                // With an end time, the remaining time is shown at minute precision, refreshed
                // every 30 s. When it runs out, the card hides and the loop stops without
                // rescheduling. Without an end time, each pass writes the headline.
                if (ends > 0) {
                    val left = ends - System.currentTimeMillis()
                    if (left <= 0) { card.visibility = View.GONE; return }
                    timer.text = "Ends in ${leftText(left)}"
                } else timer.text = o.optText("headline")
                cardH.postDelayed(this, 30_000L)
            }
        }
        // The first pass runs synchronously so the timer text is set before the card is first
        // drawn.
        tick.run()

        // Runs on every render, cached or not; its own checks limit how often the popup actually
        // appears.
        maybePopup(card, o)
    }

    /**
     * Preview offers bypass both popupDone and "card" mode. The key is per version for preview and
     * "once", and per offer id per day otherwise; for example, daily offer 7 uses "day_7_" plus
     * today's yyyyMMdd. A missing version yields "seen_0".
     */
    private fun maybePopup(view: View, o: JSONObject) {
        val preview = o.optBoolean("preview", false)
        if (popupDone && !preview) return
        val popup = o.optText("popup").ifEmpty { "daily" }
        if (popup == "card" && !preview) return     // shown in-feed instead
        val prefs = view.context.getSharedPreferences("jalroza_offer", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val key = when {
            preview -> "preview_" + o.optLong("version")
            popup == "once" -> "seen_" + o.optLong("version")
            else -> "day_" + o.optInt("id") + "_" + today
        }
        if (prefs.getBoolean(key, false)) return
        // The key is saved before the delayed show, so the offer counts as seen even if the
        // activity finishes during the delay.
        prefs.edit().putBoolean(key, true).apply()
        popupDone = true
        // After 1.2 s the popup opens only if an activity is found and it is not finishing.
        view.postDelayed({
            act(view)?.let { a -> if (!a.isFinishing) show(a, o) }
        }, 1200)
    }

    // ----- full-screen offer popup -------------------------------------------

    fun show(activity: FragmentActivity, o: JSONObject) {
        // The whole build is wrapped, so any exception simply means no dialog.
        try {
            val c: Context = activity
            val t = JalrozaOfferThemes.of(o.optText("scene"))
            val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

            val root = FrameLayout(c).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(t.bgTop, t.bgBot))
            }
            // Art / image — imageUrl wins when set.
            val img = o.optText("imageUrl")
            // The art fills the top 40% of the screen height, and the bottom-anchored column
            // overlaps it when it is taller than the remaining space.
            val artH = (c.resources.displayMetrics.heightPixels * 0.40f).toInt()
            if (img.isNotEmpty()) {
                root.addView(ImageView(c).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    try { ImageLoader.loadImage(this, img) } catch (_: Throwable) {}
                }, FrameLayout.LayoutParams(-1, artH))
            } else root.addView(OfferArt(c, o.optText("scene")),
                FrameLayout.LayoutParams(-1, artH))

            val col = LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(c, 24), 0, dp(c, 24), dp(c, 20))
            }

            col.addView(text(c, o.optText("kicker"), 30f, t.kicker, t.kickerFont)
                .apply { letterSpacing = 0.08f })
            col.addView(text(c, o.optText("headline"), 15f, t.text)
                .apply { setPadding(0, dp(c, 6), 0, dp(c, 8)) })
            val priceTv = text(c, o.optText("price"), 96f, t.price, t.priceFont)
                .apply { setShadowLayer(dp(c, 18).toFloat(), 0f, 0f, 0xB3FFC840.toInt()) }
            // Scene "scratch": foil layer over the price; tapping it peels away.
            if (o.optText("scene") == "scratch") {
                // The price sits under a 240 × 110 dp clickable foil label; a tap fades and scales
                // the label out over 450 ms and then sets it GONE, revealing the price.
                val foilWrap = FrameLayout(c)
                foilWrap.addView(priceTv, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
                val foil = text(c, "TAP TO SCRATCH", 20f, 0xFF3A3A44.toInt(),
                    Typeface.create("sans-serif-condensed", Typeface.BOLD)).apply {
                    background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        intArrayOf(0xFFD6D6DC.toInt(), 0xFFA9A9B2.toInt(), 0xFFD6D6DC.toInt()))
                        .apply { cornerRadius = dp(c, 12).toFloat() }
                    isClickable = true; isFocusable = true; letterSpacing = 0.1f
                    setOnClickListener { v ->
                        v.animate().alpha(0f).scaleX(1.15f).scaleY(1.15f).setDuration(450)
                            .withEndAction { v.visibility = View.GONE }.start()
                    }
                }
                foilWrap.addView(foil, FrameLayout.LayoutParams(dp(c, 240), dp(c, 110), Gravity.CENTER))
                col.addView(foilWrap, LinearLayout.LayoutParams(-1, dp(c, 116)))
            } else col.addView(priceTv)
            col.addView(text(c, oldLine(o, t), 13f, t.muted)
                .apply { setPadding(0, dp(c, 6), 0, dp(c, 10)) })

            // Perks: a single centered row of up to four chips.
            val perks = o.optJSONArray("perks")
            if (perks != null && perks.length() > 0) {
                val rows = LinearLayout(c).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                }
                // Perks beyond the fourth are dropped, and a missing entry shows as empty text.
                for (i in 0 until minOf(perks.length(), 4)) { // single centered row
                    rows.addView(text(c, perks.optString(i), 11f, t.chip)
                        .apply { setTypeface(null, Typeface.BOLD)
                            setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5))
                            background = bg(0x1FE9C46A, dp(c, 20).toFloat(), (t.chip and 0xFFFFFF) or 0x66000000, dp(c, 1))
                        },
                        LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(c, 3); rightMargin = dp(c, 3) })
                }
                col.addView(rows, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(c, 12) })
            }

            // countdown cells (ticked live below; cells() picks DAYS/HRS/MIN or HRS/MIN/SEC by time left)
            val ends = o.optLong("endsAtMs", 0)
            // The lists stay empty when there is no end time, and the ticker then returns at once.
            val numTvs = ArrayList<TextView>(); val labTvs = ArrayList<TextView>()
            if (ends > 0) {
                val cdRow = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER }
                // Exactly three cells are built, matching the three pairs that cells() always
                // returns.
                for (i in 0 until 3) {
                    val cell = LinearLayout(c).apply {
                        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                        setPadding(0, dp(c, 6), 0, dp(c, 6))
                        background = bg(0x55000000, dp(c, 10).toFloat(), 0x59E9C46A, dp(c, 1))
                    }
                    val n = text(c, "00", 22f, t.text, Typeface.create("sans-serif-condensed", Typeface.BOLD))
                    val l = text(c, "", 9f, t.muted)
                    numTvs.add(n); labTvs.add(l)
                    cell.addView(n); cell.addView(l)
                    cdRow.addView(cell, LinearLayout.LayoutParams(dp(c, 60), -2)
                        .apply { leftMargin = dp(c, 4); rightMargin = dp(c, 4) })
                }
                col.addView(cdRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(c, 16) })
            }

            val cta = button(c, o.optText("button").ifEmpty { "Upgrade" }, t).apply {
                // The dialog is dismissed before the shop opens.
                setOnClickListener { dialog.dismiss(); openShop(activity) }
            }
            col.addView(cta, LinearLayout.LayoutParams(-1, dp(c, 54)))
            val maybe = text(c, "Maybe later", 13f, t.muted).apply {
                setPadding(0, dp(c, 12), 0, dp(c, 4)); isFocusable = true; isClickable = true
                setOnClickListener { dialog.dismiss() }
            }
            col.addView(maybe, LinearLayout.LayoutParams(-1, -2))
            root.addView(col, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

            // Top-right close button.
            val close = text(c, "✕", 18f, t.text).apply {
                isFocusable = true; isClickable = true
                background = bg(0x55000000, dp(c, 20).toFloat())
                contentDescription = "Close"
                setOnClickListener { dialog.dismiss() }
            }
            root.addView(close, FrameLayout.LayoutParams(dp(c, 40), dp(c, 40), Gravity.TOP or Gravity.END)
                .apply { topMargin = dp(c, 28); rightMargin = dp(c, 16) })

            dialog.setContentView(root)
            dialog.window?.setBackgroundDrawable(ColorDrawable(t.bgBot))
            dialog.window?.setLayout(-1, -1)

            // This handler belongs to the dialog, so clearing it on dismiss leaves the card's
            // ticker untouched.
            val mh = Handler(Looper.getMainLooper())
            val tick = object : Runnable {
                override fun run() {
                    // After the end time, cells() clamps to zero and the cells show zeros, while
                    // the loop keeps rescheduling every second until the dialog is dismissed.
                    if (!dialog.isShowing || numTvs.isEmpty()) return
                    val cs = cells(ends - System.currentTimeMillis())
                    for (i in 0 until 3) { numTvs[i].text = cs[i].first; labTvs[i].text = cs[i].second }
                    mh.postDelayed(this, 1000)
                }
            }
            // Focus the CTA on open so D-pad/remote nav lands inside the modal.
            dialog.setOnShowListener { tick.run(); cta.requestFocus() }
            // Removes the pending tick so the loop cannot outlive the dialog.
            dialog.setOnDismissListener { mh.removeCallbacksAndMessages(null) }
            dialog.show()
        } catch (_: Throwable) {}
    }
}
