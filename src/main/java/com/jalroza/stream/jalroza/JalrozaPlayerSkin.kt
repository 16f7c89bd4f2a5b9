package com.jalroza.stream.jalroza

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.R
import androidx.navigation.findNavController

import com.google.android.material.button.MaterialButton
import com.jalroza.stream.databinding.PlayerCustomLayoutBinding
import com.jalroza.stream.ui.player.live.LivePreviewTimeBar

import java.lang.reflect.Method
import java.util.WeakHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cinema skin injected straight into the player's own views (tagged views, no
 * layout resources).
 *
 *  - Top bar  : solid black with a gold accent line on its inner edge.
 *  - Bottom bar: solid black with a gold accent line on its inner edge.
 *  - Subtitle-offset / tracks / sources buttons moved into a top-right group.
 *  - All bars slide in/out over the player on the chrome's show/hide; live
 *    streams get a rail of other live events instead of the bars.
 */
object JalrozaPlayerSkin {

    private const val TOP = "vy_cinema_top"
    private const val BOT = "vy_cinema_bot"
    private const val TR = "vy_topright"
    private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
    private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

    // Brand palette (red played / live accent, muted secondary text).
    private const val RED = 0xFFD6262F.toInt()
    private const val RAIL = "vy_rail"
    private const val MUTED = 0xFFB5A48D.toInt()

    // Content holders currently in a live/event stream (tagged so hide can match
    // show). Keyed weakly so entries die with their views.
    private val liveHolders = WeakHashMap<View, Boolean>()
    // Set when a live stream is being opened, so the first onShowing can tell
    // this is a live stream.
    var pendingLive = false
    // When pendingLive was set — so a stale flag can't rail a later non-live play.
    var pendingAt = 0L
    // The event currently playing (so its card is highlighted).
    var liveId = 0
    // Host callback to hold the controls visible while the rail is touched.
    var hold: ((Boolean) -> Unit)? = null

    // ── Channel-swap rail: fetch live events from Jalroza Live, render in boxes ──
    @Volatile private var railEvents: List<VlEvent> = emptyList()
    @Volatile private var railAt = 0L
    @Volatile private var railBusy = false

    private var railShown = false

    // Invoke the first no-arg method whose name starts with [name] on the nearest
    // ancestor of [v] that has one.
    private fun hostCall(v: View, name: String) {
        try {
            var parent: ViewParent? = v.parent
            while (parent != null) {
                // Only public methods are searched, inherited ones included. The first prefix
                // match with no parameters wins, and any failure is swallowed.
                val method: Method? = parent.javaClass.methods.firstOrNull {
                    it.name.startsWith(name) && it.parameterTypes.isEmpty()
                }
                if (method != null) {
                    method.invoke(parent)
                    return
                }
                parent = parent.parent
            }
        } catch (_: Exception) {}
    }

    /** Kick off a background fetch so the rail can paint instantly. */
    fun prefetch() {
        // This uses the same 60-second window and busy flag as load(), so a prefetch and a rail
        // refresh do not both fetch.
        if (railBusy || System.currentTimeMillis() - railAt < 60_000L) return
        railBusy = true
        CoroutineScope(Dispatchers.IO).launch {
            try { JalrozaLive.list()?.let { railEvents = it.live; railAt = System.currentTimeMillis() } }
            catch (_: Exception) {}
            finally { railBusy = false }
        }
    }

    fun onShowing(b: PlayerCustomLayoutBinding, shown: Boolean, phone: Boolean, locked: Boolean = false) {
        // Only phones and TVs get the skin; other cases are left untouched.
        if (!phone && !JalrozaTvSignIn.isTv()) return
        // A locked player is treated as hidden even when the chrome is shown.
        val visible = shown && !locked                 // lock hides the chrome
        val holder = b.playerHolder
        val top = bar(holder, TOP, true)
        val bot = bar(holder, BOT, false)
        val content = holder.rootView.findViewById<View>(R.id.exo_content_frame)
        style(b)
        topRight(b, visible)
        // Classify once per holder: live when a fresh pendingLive flag was set
        // (the flag is consumed). Fixed for the player's lifetime.
        if (!liveHolders.containsKey(holder)) {
            // A holder is classified on its first onShowing only: it counts as live if pendingLive
            // was set less than 20 seconds ago, and that flag is cleared so it cannot mark a
            // second holder. A flag set 25 seconds earlier is ignored but stays set.
            val live = (pendingLive && System.currentTimeMillis() - pendingAt < 20_000L).also { if (it) pendingLive = false }
            liveHolders[holder] = live
        }
        val isLive = liveHolders[holder] == true
        if (isLive) {
            top.visibility = View.GONE
            bot.visibility = View.GONE
            // Any earlier fit is undone so live video fills the holder.
            content?.animate()?.scaleX(1f)?.scaleY(1f)?.translationY(0f)?.setDuration(200)?.start()
            rail(b, visible)
            return
        } else holder.findViewWithTag<View>(RAIL)?.visibility = View.GONE

        val d = holder.resources.displayMetrics.density
        val hh = holder.height
        val topH = (64 * d).toInt()
        // Measure the actual bottom bar (transport row + seekbar).
        val barH = b.bottomPlayerBar.height
        val seekTop = seekTop(b)   // video-local y of the progress bar (top)
        val botH = when {
            // When the scrubber sits in the lower half, the bottom bar reaches from the scrubber
            // top to the bottom, plus 12dp. With hh = 1080, seekTop = 900 and d = 2, that is 180 +
            // 24 = 204. Otherwise the measured bar height is used if it is plausible, else a fixed
            // 104dp.
            hh > 0 && seekTop > hh * 0.5f -> hh - seekTop + (12 * d).toInt() // clear the seekbar
            barH > (40 * d) && barH < hh * 0.4f -> barH + (8 * d).toInt()
            else -> (104 * d).toInt()
        }

        // Lay both bars out now (instant) so the slide starts from frame one.
        top.apply { size(this, topH); visibility = View.VISIBLE }
        bot.apply { size(this, botH); visibility = View.VISIBLE }
        // When hidden, each bar is shifted by its own full height, off its edge.
        top.animate().translationY(if (visible) 0f else -topH.toFloat()).setDuration(220).start()
        bot.animate().translationY(if (visible) 0f else botH.toFloat()).setDuration(220).start()

        // Fit the video frame between the bars (uniform scale) — taller bars
        // shrink it more.
        content?.let { c ->
            if (hh > 0) {
                // The scale leaves room for both bars. With hh = 1080, topH = 128 and botH = 200,
                // s = (1080 - 128 - 200) / 1080 ≈ 0.696.
                val s = if (visible) (hh - topH - botH).toFloat() / hh else 1f
                // Scaling is about the view's centre, so the frame is shifted by half the bar
                // difference to centre it between the bars. With 128 and 200 that gives ty = -36,
                // which moves it up.
                val ty = if (visible) (topH - botH) / 2f else 0f
                c.animate().scaleX(s).scaleY(s).translationY(ty).setDuration(220).start()
            }
        }
    }

    // Create (once) a full-width black bar tagged @tag and anchor it to the
    // top or bottom of the content holder.
    private fun bar(
        holder: ViewGroup, tag: String, top: Boolean,
    ): FrameLayout = holder.findViewWithTag<FrameLayout>(tag) ?: run {
        val ctx = holder.context
        val d = ctx.resources.displayMetrics.density
        val box = FrameLayout(ctx).apply {
            this.tag = tag
            setBackgroundColor(0xFF000000.toInt())   // solid black base
            val wash = View(ctx).apply {
                // a visible gold accent line.
                background = GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(0, jalrozaAccent(ctx), 0),
                )
            }
            // At least one pixel, so the line never disappears on low-density screens.
            val lineH = maxOf(1, (1 * d).toInt())
            // The accent line sits on the bar's inner edge (bottom of the top bar,
            // top of the bottom bar), not its centre.
            val g = if (top) Gravity.BOTTOM else Gravity.TOP
            addView(wash, FrameLayout.LayoutParams(MATCH, lineH, g))
        }
        // The height starts at 1 and is set to the real value later by size(). Index 0 puts the
        // bar below every existing child.
        val lp = FrameLayout.LayoutParams(MATCH, 1, if (top) Gravity.TOP else Gravity.BOTTOM)
        // Behind the player chrome so tracks / quality / sources stay clickable.
        holder.addView(box, 0, lp)
        box
    }

    // Move the engine's real action buttons into a floating top-right group: the
    // subtitle-offset / quality (tracks) / sources — never the fullscreen toggle.
    // They slide and fade in with the chrome.
    private fun topRight(b: PlayerCustomLayoutBinding, shown: Boolean) {
        val holder = b.playerHolder
        val ctx = holder.context
        val d = ctx.resources.displayMetrics.density
        var row = holder.findViewWithTag<LinearLayout>(TR)
        if (row == null) {
            row = LinearLayout(ctx).apply {
                tag = TR
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            holder.addView(row, FrameLayout.LayoutParams(WRAP, (64 * d).toInt(), Gravity.TOP or Gravity.END).apply {
                marginEnd = (12 * d).toInt()
            })
        }
        // Move only the real player buttons (sources / tracks / subtitle offset) —
        // never the fullscreen toggle.
        val moved = listOf(b.playerSubtitleOffsetBtt, b.playerTracksBtt, b.playerSourcesBtt)
        // A view can have only one parent, so each button is detached before it is added. The
        // parent check keeps repeat calls from moving a button already in the row.
        for (btn in moved) if (btn.parent != row) { (btn.parent as? ViewGroup)?.removeView(btn); row.addView(btn, LinearLayout.LayoutParams(WRAP, WRAP)) }
        row.animate()
            .alpha(if (shown) 1f else 0f)
            .translationY(if (shown) 0f else -64f * d)
            .setDuration(220).start()
        // Alpha 0 does not stop touches, so hidden buttons are made unclickable.
        for (i in 0 until row.childCount) row.getChildAt(i).isClickable = shown
    }

    // Top Y (video-local px) of the timeline scrubber, or -1 if absent/hidden.
    private fun seekTop(b: PlayerCustomLayoutBinding): Int {
        val v: LivePreviewTimeBar = b.exoProgress        // the real timeline
        if (v.visibility != View.VISIBLE || v.height == 0) return -1
        // The drawing rect is converted into playerHolder coordinates. The view must be a
        // descendant of playerHolder.
        val r = Rect(); v.getDrawingRect(r); b.playerHolder.offsetDescendantRectToMyCoords(v, r)
        return r.top                 // top of the track
    }

    /** Set a view's height only when it changed. */
    private fun size(v: View, h: Int) {
        val lp = v.layoutParams
        // Assigning layoutParams requests a layout, so it is skipped when the height is already
        // right.
        if (lp.height != h) { lp.height = h; v.layoutParams = lp }
    }

    // Brand look applied over the player's own controls: a bold serif gold title,
    // muted rez/info, and the time-bar / pause-play / control pills re-themed
    // with the gold accent so the whole bar reads as one.
    private fun style(b: PlayerCustomLayoutBinding) {
        val ctx = b.root.context
        val gold = jalrozaAccent(ctx)
        val d = ctx.resources.displayMetrics.density
        b.playerVideoTitle.setTextColor(gold)
        b.playerVideoTitle.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        b.playerVideoTitleRez.setTextColor(MUTED)   // quiet resolution
        b.playerVideoInfo.setTextColor(MUTED)
        // Recolour the bottom time-bar: red played, soft-white buffered/unplayed,
        // and the gold scrubber dot.
        (b.exoProgress as? DefaultTimeBar)?.apply {
            setPlayedColor(RED)
            setScrubberColor(gold)
            setBufferedColor(0x55FFFFFF)
            setUnplayedColor(0x22FFFFFF)
        }
        // Gold outlined pause/play circle (gold ring + gold glyph).
        b.playerPausePlay.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x99000000.toInt())
            setStroke((2f * d).toInt(), gold)
        }
        b.playerPausePlay.imageTintList = ColorStateList.valueOf(gold)
        // The pills in the controls row — gold text and icon tint.
        tint(b.playerControlsScroll, gold)
        // ── Title block ────────────
        // Title (top-left, biggest): clean single-line serif.
        b.playerVideoTitle.apply { gravity = Gravity.START; textSize = 20f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        b.playerVideoTitleHolder.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Resolution text (under the title).
        b.playerVideoTitleRez.apply {
            gravity = Gravity.START; isAllCaps = true; letterSpacing = 0.12f; textSize = 11f
        }
        b.playerVideoInfo.apply { gravity = Gravity.START }
        (b.playerVideoTitleRez.parent as? LinearLayout)?.let { row ->
            // Keep the resolution text right after the title holder.
            val ti = row.indexOfChild(b.playerVideoTitleHolder)
            val ri = row.indexOfChild(b.playerVideoTitleRez)
            // The text is moved only when it sits before the title holder; otherwise the order is
            // kept.
            if (ti >= 0 && ri >= 0 && ri < ti) {
                row.removeView(b.playerVideoTitleRez)
                row.addView(b.playerVideoTitleRez, row.indexOfChild(b.playerVideoTitleHolder) + 1)
            }
            // Keep the title block clear of the top-right action row with a
            // fixed 300dp end margin.
            (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                val mr = (300 * d).toInt()
                // Same here: the layout is reassigned only on a change.
                if (it.marginEnd != mr) { it.marginEnd = mr; row.layoutParams = it }
            }
        }
    }

    // Re-style every button in the controls row to the brand gold.
    private fun tint(v: View, gold: Int) {
        if (v is MaterialButton) {
            v.setTextColor(gold)
            v.iconTint = ColorStateList.valueOf(gold)
            // Quiet, refined type: letter-spaced caps, no icon.
            v.letterSpacing = 0.10f
            v.icon = null
            v.isAllCaps = true
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) tint(v.getChildAt(i), gold)
    }

    /** Shows/hides the rail in the bottom timeline gap and lazy-refreshes live
     *  events from Jalroza Live. */
    private fun rail(b: PlayerCustomLayoutBinding, shown: Boolean) {
        val holder = b.playerHolder
        val ctx = holder.context
        val d = ctx.resources.displayMetrics.density
        val sv = holder.findViewWithTag<HorizontalScrollView>(RAIL) ?: run {
            val s = object : HorizontalScrollView(ctx) {
                // Ask the host to hold the controls while the rail is touched;
                // release once the finger lifts.
                override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_DOWN -> hold?.invoke(true)
                        // CANCEL is handled too, so the hold is released when a parent takes over
                        // the gesture.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hold?.invoke(false)
                    }
                    return super.dispatchTouchEvent(ev)
                }
            }
            s.tag = RAIL; s.isHorizontalScrollBarEnabled = false; s.clipToPadding = false
            s.setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0)
            s.addView(LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM })
            holder.addView(s, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM)); s
        }
        val lp = sv.layoutParams as FrameLayout.LayoutParams
        // Float the rail on top of the bottom chrome (fade only), never
        // displacing it: sit just above the seekbar top (or the bar when
        // there is no scrubber) by a fixed clearance.
        val st = seekTop(b)
        // This is the distance from the holder's bottom to the scrubber top. A missing scrubber
        // (-1), or one at 0, falls back to the bottom bar's height.
        val anchor = if (st > 0) holder.height - st else b.bottomPlayerBar.height
        val ideal = anchor + (6 * d).toInt()
        if (lp.bottomMargin != ideal) { lp.bottomMargin = ideal; sv.layoutParams = lp }
        railShown = shown
        if (shown) {
            // With no cached events the rail stays hidden until fill() reveals it.
            if (railEvents.isNotEmpty()) sv.visibility = View.VISIBLE
            sv.animate().alpha(1f).translationY(0f).setDuration(220).start()
            load(sv)
        } else sv.animate().alpha(0f).translationY(0f).setDuration(220).withEndAction {
            // A show may arrive during the 220ms fade-out, so the end action hides the rail only
            // if it is still meant to be hidden.
            if (!railShown) sv.visibility = View.INVISIBLE   // hidden (INVISIBLE) once gone, never GONE
        }.start()
    }

    private fun load(sv: HorizontalScrollView) {
        val row = sv.getChildAt(0) as LinearLayout
        // Cached events are painted only into an empty row; a fresh fetch repaints anyway.
        if (railEvents.isNotEmpty() && row.childCount == 0) fill(sv)   // paint instantly from cache
        // At most one fetch per 60 seconds, and only while no other is running.
        if (!railBusy && System.currentTimeMillis() - railAt >= 60_000L) {
            // Without a lifecycle owner no fetch starts and railBusy stays clear.
            val owner = sv.findViewTreeLifecycleOwner() ?: return
            railBusy = true
            owner.lifecycleScope.launch {
                try {
                    val list = withContext(Dispatchers.IO) { JalrozaLive.list() }
                    // A null result leaves the cache and railAt unchanged, so the next show
                    // retries.
                    if (list != null) { railEvents = list.live; railAt = System.currentTimeMillis(); fill(sv) }
                } catch (_: Exception) {} finally { railBusy = false }
            }
        }
    }

    /** Renders one card per live event, marking the one currently playing;
     *  tapping another card switches to its stream. */
    fun fill(sv: HorizontalScrollView) {
        val row = sv.getChildAt(0) as LinearLayout
        row.removeAllViews()
        val ctx = sv.context
        val d = ctx.resources.displayMetrics.density
        var cur: View? = null
        railEvents.forEachIndexed { i, ev ->
            val on = ev.id == liveId
            val card = card(ctx, ev, i + 1, on)
            row.addView(
                card,
                LinearLayout.LayoutParams(((if (on) 184 else 148) * d).toInt(), WRAP)
                    .apply { marginEnd = (10 * d).toInt() },
            )
            if (on) cur = card
            // Same event → no-op; another → switch stream.
            card.setOnClickListener { if (!on) switchStream(sv, ev) }
        }
        // The rail is revealed only if it is currently shown or fading in (alpha above 0.5), so a
        // fetch finishing after a hide does not bring it back.
        if (railEvents.isNotEmpty() && sv.alpha > 0.5f) sv.visibility = View.VISIBLE
        // Posting lets layout run first so the card's left edge is known. The 16dp offset matches
        // the rail's start padding.
        cur?.let { sv.post { sv.smoothScrollTo(maxOf(0, it.left - (16 * d).toInt()), 0) } }
    }

    private fun card(ctx: android.content.Context, e: VlEvent, n: Int, on: Boolean): View {
        val d = ctx.resources.displayMetrics.density
        val gold = jalrozaAccent(ctx)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((10 * d).toInt(), (8 * d).toInt(), (10 * d).toInt(), (8 * d).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 10f * d
                if (on) {   // the one playing now: dark gradient, red border
                    orientation = GradientDrawable.Orientation.TL_BR
                    colors = intArrayOf(0xEE2A0F10.toInt(), 0xEE0D0A09.toInt())
                    setStroke((2f * d).toInt(), RED)
                } else {
                    setColor(0xD90D0A09.toInt())
                    setStroke(maxOf(1, d.toInt()), 0x22FFFFFF)
                }
            }
            isFocusable = true
            // Numbers below 10 get a leading zero, for example "03  LIVE" or "12  FOOTBALL".
            addView(txt(ctx, (if (n < 10) "0" else "") + n + "  " + (if (on) "LIVE" else e.sport.uppercase()), 11f, if (on) RED else gold, true))
            addView(txt(ctx, if (e.teamB.isBlank()) e.teamA else "${e.teamA} vs ${e.teamB}", if (on) 14f else 13f, 0xFFFFFFFF.toInt(), true))
            // Blank parts are dropped, so a zero viewer count or an empty league leaves no stray
            // separator.
            val meta = listOf(e.league, if (e.viewers > 0) "${e.viewers} watching" else "")
                .filter { it.isNotBlank() }.joinToString("  •  ")
            if (meta.isNotBlank()) addView(txt(ctx, meta, 11f, MUTED, false))
        }
    }

    private fun txt(ctx: android.content.Context, s: String, sp: Float, color: Int, bold: Boolean) =
        TextView(ctx).apply {
            text = s; textSize = sp; setTextColor(color); maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    /** Switch to another event's stream (resolve-then-swap): the stream is
     *  resolved first and the player only re-navigates on success, so a
     *  no-stream event never tears the current stream down. */
    private fun switchStream(sv: View, event: VlEvent) {
        val owner = sv.findViewTreeLifecycleOwner() ?: return
        val ctx = sv.context
        owner.lifecycleScope.launch {
            val r = try { withContext(Dispatchers.IO) { JalrozaLive.stream(event.id) } } catch (_: Exception) { null }
            // A null here covers both a thrown fetch and an empty result.
            if (r == null || !r.ok) {
                Toast.makeText(ctx, r?.message ?: "No working stream right now.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val args = JalrozaLive.playerBundle(r) ?: run {
                Toast.makeText(ctx, "No playable stream.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The resolved stream becomes the active live context.
            JalrozaWatching.liveCtx = JalrozaWatching.LiveCtx(
                event.id.toString(),
                (event.teamA + " vs " + event.teamB).trimEnd().removeSuffix(" vs").trim(),
                event.poster)
            liveId = event.id
            // Re-arming the flag makes the player opened below count as live on its first
            // onShowing. liveId marks its card as the current one.
            pendingLive = true; pendingAt = System.currentTimeMillis()
            try {
                val nav = sv.findNavController()
                // The current player is popped first so the new one replaces it in the back stack
                // instead of stacking on top.
                nav.popBackStack()   // don't stack player on player
                nav.navigate(com.jalroza.stream.R.id.global_to_navigation_player, args)
            } catch (_: Exception) {
                Toast.makeText(ctx, "Could not open the player.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
