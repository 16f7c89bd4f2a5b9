/*
 * Builds the Live tab entirely in code: onResume loads an event list and, for a signed-in user,
 * the reminder ids on the IO dispatcher, then render wipes and rebuilds one vertical column inside
 * a scroll view from that state. The top-level helpers convert dp to pixels, resolve theme
 * colours, and turn ISO times into epoch milliseconds and then into wall-clock, elapsed or
 * countdown labels. The fragment keeps the list, the reminder ids and the featured event id across
 * redraws, and every tap that changes them ends by calling render again. Watch and HD unlock make
 * a server call and, on success, record the event as the playing live one before handing the reply
 * to the player.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalroza.stream.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─── Shared live-screen helpers ──

internal fun liveDp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

@Suppress("DEPRECATION")
internal fun liveColor(ctx: Context, attr: Int): Int {
    // With resolveRefs true a theme reference is followed to its final value; if the attribute is
    // missing from the theme, data keeps the TypedValue default of 0.
    val tv = TypedValue(); ctx.theme.resolveAttribute(attr, tv, true); return tv.data
}

/**
 * Any failure to load the font resource yields null, so callers must cope with a missing typeface.
 */
internal fun liveFont(ctx: Context, res: Int): Typeface? = try { ResourcesCompat.getFont(ctx, res) } catch (e: Exception) { null }

/**
 * Raw ARGB colour ints shared by the panels, badges and buttons below.
 */
internal val LIVE_PANEL = -0xe8e3d8
internal val LIVE_RED = -0xc4b2
internal val LIVE_RED_LINE = -0xa5dcd0
internal val LIVE_AMBER = -0x4fe0
internal val LIVE_ON_ACCENT = -0xf8dee4

/** ISO8601 with offset → epoch ms, or null. */
internal fun liveEpoch(iso: String?): Long? {
    if (iso == null) return null
    return try {
        // Rewrites a trailing offset such as +02:00 into +0200, the RFC 822 form the Z pattern
        // letter parses; a null parse result or any exception gives null.
        val norm = iso.replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(norm)?.time
    } catch (e: Exception) { null }
}

/** Wall-clock time, e.g. "Sun 16 Jun, 20:15". */
internal fun liveWhen(iso: String?): String {
    val e = liveEpoch(iso) ?: return ""
    // Formatted in the device's default locale and time zone.
    return SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(Date(e))
}

/** Elapsed until now, e.g. "Live 1h 12m". */
internal fun liveElapsed(iso: String?): String {
    val e = liveEpoch(iso) ?: return ""
    // Whole minutes since the start, truncated: a start 72.5 minutes ago gives 72, read as Live 1h
    // 12m; a start still in the future gives a negative count and so reads just started.
    val m = (System.currentTimeMillis() - e) / 60000
    return when {
        m < 1    -> "just started"
        m < 60   -> "Live ${m}m"
        // From 1440 minutes, one day, onward only the bare Live label remains.
        m < 1440 -> "Live ${m / 60}h ${m % 60}m"
        else     -> "Live"
    }
}

/** Time-to-start, e.g. "in 1h 12m", "starting" when already started, or "" when unparseable. */
internal fun liveCountdown(iso: String?): String {
    val e = liveEpoch(iso) ?: return ""
    // Minutes until start, truncated toward zero, so a start 30 seconds away already gives 0 and
    // reads starting; 95 minutes away reads in 1h 35m; a day or more falls back to the wall-clock
    // label.
    val m = (e - System.currentTimeMillis()) / 60000
    return when {
        m <= 0   -> "starting"
        m < 60   -> "in ${m}m"
        m < 1440 -> "in ${m / 60}h ${m % 60}m"
        else     -> liveWhen(iso)
    }
}

/**
 * The Live tab: the featured ("hot") event with its live chat, live cards, upcoming events with
 * Remind me, the user's reminders and finished events, all from GET /live.
 */
class JalrozaLiveFragment : Fragment() {
    /**
     * Handed to the live chat panel as its host; root and col are nulled in onDestroyView so a
     * coroutine finishing after the view is gone renders nothing.
     */
    private var root: ConstraintLayout? = null
    private var col: LinearLayout? = null
    /**
     * Held on the fragment, so it outlives view recreation; null means nothing has loaded yet,
     * which is also what picks loadList over resumeList in onResume.
     */
    private var list: VlList? = null
    /**
     * Event ids with a reminder set; replaced from the server's ids array on each resume and
     * flipped locally after a successful toggle.
     */
    private val reminded = HashSet<Int>()
    /** The event the hot card shows (0 = the first live one). */
    private var focusId = 0

    /**
     * Does nothing once the fragment is detached from its context.
     */
    fun toast(msg: String) { context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() } }

    /**
     * Only the skeleton is built here; render fills col later, after the data arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val r = ConstraintLayout(ctx)
        r.setBackgroundColor(liveColor(ctx, R.attr.primaryGrayBackground))
        val s = ScrollView(ctx)
        val c = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(liveDp(ctx, 16), liveDp(ctx, 32), liveDp(ctx, 16), liveDp(ctx, 96))
        }
        s.addView(c, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        r.addView(s, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root = r; col = c
        return r
    }

    override fun onResume() {
        super.onResume()
        // A card of the home "Live now" row asked for this event.
        if (JalrozaHomeRows.liveId != 0) { focusId = JalrozaHomeRows.liveId; JalrozaHomeRows.liveId = 0 }
        // Read before launching, so loadList runs only while no list has ever been stored and
        // resumeList on every later resume.
        val first = list == null
        viewLifecycleOwner.lifecycleScope.launch {
            val l = withContext(Dispatchers.IO) { if (first) loadList() else resumeList() }
            // Reminders are fetched only with a login token; a null reply or one without an ids
            // array leaves the previous set in place.
            val rem = if (JalrozaApi.token.isBlank()) null else withContext(Dispatchers.IO) { fetchReminders() }
            rem?.optJSONArray("ids")?.let { a -> reminded.clear(); for (i in 0 until a.length()) reminded += a.optInt(i) }
            // A failed fetch keeps the previous list, so a failed refresh still shows old data
            // while a failed first load shows the error line.
            if (l != null) list = l
            render()
        }
    }

    override fun onDestroyView() { root = null; col = null; super.onDestroyView() }

    private fun render() {
        val c = col ?: return
        val ctx = c.context
        // Each call rebuilds every view from the stored state, so each render also creates a fresh
        // chat panel for a live featured event.
        c.removeAllViews()
        c.addView(text(ctx, "Live", 28f, liveColor(ctx, R.attr.textColor), true))
        val l = list ?: run { c.addView(text(ctx, "Could not load live events.", 14f, liveColor(ctx, R.attr.grayTextColor), false)); return }
        // Focus is looked up in live, then upcoming, then falls back to the first live event; with
        // live [7, 9], upcoming [12] and focusId 12, the featured card shows upcoming 12, and 12
        // is also listed again under Coming up.
        val hot = l.live.firstOrNull { it.id == focusId } ?: l.upcoming.firstOrNull { it.id == focusId } ?: l.live.firstOrNull()
        if (hot != null) hotCard(c, l, hot)
        // Compared by identity, so only the featured object itself is left out of the Live now
        // cards.
        val others = l.live.filter { it !== hot }
        if (others.isNotEmpty()) section(c, "Live now")
        others.forEach { liveCard(c, it) }
        if (l.upcoming.isNotEmpty()) section(c, "Coming up")
        l.upcoming.forEach { row(c, it, liveCountdown(it.startsAt), true) }
        // Only live and upcoming events count; a finished event is never listed here even if its
        // id is in the set.
        val mine = (l.live + l.upcoming).filter { it.id in reminded }
        if (mine.isNotEmpty()) section(c, "Your reminders")
        mine.forEach { c.addView(text(ctx, "${title(it)}  ·  ${liveWhen(it.startsAt)}", 13f, liveColor(ctx, R.attr.textColor), false)) }
        if (l.finished.isNotEmpty()) section(c, "Finished")
        l.finished.forEach { row(c, it, liveWhen(it.startsAt), false) }
        if (l.live.isEmpty() && l.upcoming.isEmpty() && l.finished.isEmpty())
            c.addView(text(ctx, "No live events right now.", 14f, liveColor(ctx, R.attr.grayTextColor), false))
    }

    /**
     * With teamA Arsenal and a blank teamB, "Arsenal vs " trims to "Arsenal vs" and loses its
     * suffix, leaving "Arsenal"; with a blank teamA the result starts with "vs".
     */
    private fun title(e: VlEvent) = "${e.teamA} vs ${e.teamB}".trimEnd().removeSuffix(" vs").trim()

    private fun text(ctx: Context, s: String, sp: Float, color: Int, bold: Boolean) = TextView(ctx).apply {
        text = s; textSize = sp; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun section(c: LinearLayout, s: String) {
        c.addView(text(c.context, s.uppercase(), 12f, LIVE_AMBER, true).apply { letterSpacing = 0.1f; setPadding(0, liveDp(context, 20), 0, liveDp(context, 8)) })
    }

    /**
     * The click lambda receives the button's own TextView.
     */
    private fun button(ctx: Context, s: String, bg: Int, fg: Int, click: (TextView) -> Unit) = text(ctx, s, 13f, fg, true).apply {
        gravity = Gravity.CENTER
        setPadding(liveDp(ctx, 14), liveDp(ctx, 8), liveDp(ctx, 14), liveDp(ctx, 8))
        background = GradientDrawable().apply { setColor(bg); cornerRadius = liveDp(ctx, 18).toFloat() }
        setOnClickListener { click(this) }
    }

    private fun poster(ctx: Context, e: VlEvent, hot: Boolean): FrameLayout {
        val top = FrameLayout(ctx)
        val iv = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(LIVE_PANEL) }
        top.addView(iv, FrameLayout.LayoutParams(-1, -1))
        // The badge appears only when status is exactly "live".
        if (e.status == "live") top.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(liveDp(ctx, 4), liveDp(ctx, 3), liveDp(ctx, 8), liveDp(ctx, 3))
            background = GradientDrawable().apply { setColor(0xCC000000.toInt()); cornerRadius = liveDp(ctx, 6).toFloat(); setStroke(liveDp(ctx, 1), LIVE_RED_LINE) }
            addView(PulseDot(ctx), LinearLayout.LayoutParams(liveDp(ctx, 18), liveDp(ctx, 18)))
            addView(text(ctx, "LIVE", 11f, 0xFFFFFFFF.toInt(), true))
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply { setMargins(liveDp(ctx, 10), liveDp(ctx, 10), 0, 0) })
        val p = e.poster
        // Image binding runs in the view's lifecycle scope, so it is cancelled with the view; with
        // no poster the panel colour stays as the background.
        if (p != null) viewLifecycleOwner.lifecycleScope.launch { if (hot) bindHotPoster(p, iv, top) else bindLivePoster(p, iv, top) }
        return top
    }

    /**
     * With a blank league, sport Football, a start 72 minutes ago and 0 viewers, this gives
     * "Football  ·  Live 1h 12m"; blank parts are dropped before joining.
     */
    private fun meta(e: VlEvent) = listOf(e.league.ifBlank { e.sport }, liveElapsed(e.startsAt), if (e.viewers > 0) "${e.viewers} watching" else "")
        .filter { it.isNotBlank() }.joinToString("  ·  ")

    /**
     * A featured event that is not live gets its countdown instead of meta, a Remind button
     * instead of Watch, and no chat panel.
     */
    private fun hotCard(c: LinearLayout, l: VlList, e: VlEvent) {
        val ctx = c.context
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(LIVE_PANEL); cornerRadius = liveDp(ctx, 14).toFloat(); setStroke(liveDp(ctx, 1), LIVE_RED_LINE) }
            setPadding(0, 0, 0, liveDp(ctx, 12))
        }
        card.addView(poster(ctx, e, true), LinearLayout.LayoutParams(-1, liveDp(ctx, 190)))
        val name = text(ctx, title(e), 20f, 0xFFFFFFFF.toInt(), true).apply { setPadding(liveDp(ctx, 14), liveDp(ctx, 10), liveDp(ctx, 14), 0) }
        card.addView(name)
        card.addView(text(ctx, if (e.status == "live") meta(e) else liveCountdown(e.startsAt), 13f, 0xFFB4B2A9.toInt(), false).apply { setPadding(liveDp(ctx, 14), 0, liveDp(ctx, 14), 0) })
        // Passed the subtitle line, the card's last child at this point, along with label and
        // value pairs, some of which may be empty strings.
        JalrozaSlate.attach(card, card.getChildAt(card.childCount - 1), listOf("League" to e.league, "Starts" to liveWhen(e.startsAt),
            "Feeds" to (if (e.sources > 0) "${e.sources}" else ""), "Chat" to (if (e.chatCount > 0) "${e.chatName}: ${e.chatBody}" else "")))
        val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; setPadding(liveDp(ctx, 14), liveDp(ctx, 10), liveDp(ctx, 14), 0) }
        if (e.status == "live") {
            actions.addView(button(ctx, "▶ Watch", LIVE_RED, 0xFFFFFFFF.toInt()) { watch(e) })
            // The HD offer shows only to non-premium users who do not own HD for this event, and
            // only when the list reports a positive cost.
            if (!l.premium && !e.hdOwned && l.hdCost > 0)
                actions.addView(button(ctx, "HD · ${l.hdCost} credits", LIVE_AMBER, LIVE_ON_ACCENT) { unlock(e) },
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = liveDp(ctx, 10) })
        } else actions.addView(remindButton(ctx, e))
        card.addView(actions)
        c.addView(card)
        // The chat panel is added to the column below the card, and only while a screen root
        // exists.
        if (e.status == "live") root?.let { r -> c.addView(JalrozaLiveChat.LivePanel(ctx, e.id.toString(), r).box) }
    }

    private fun liveCard(c: LinearLayout, e: VlEvent) {
        val ctx = c.context
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(LIVE_PANEL); cornerRadius = liveDp(ctx, 12).toFloat() }
            setPadding(0, 0, 0, liveDp(ctx, 10))
            // A tap features this event (and its chat) in the hot card.
            setOnClickListener { focusId = e.id; render() }
        }
        // Tapping swaps this card into the featured slot; the previously featured live event then
        // reappears among these cards.
        card.addView(poster(ctx, e, false), LinearLayout.LayoutParams(-1, liveDp(ctx, 120)))
        card.addView(text(ctx, title(e), 15f, 0xFFFFFFFF.toInt(), true).apply { setPadding(liveDp(ctx, 12), liveDp(ctx, 8), liveDp(ctx, 12), 0) })
        card.addView(text(ctx, meta(e), 12f, 0xFFB4B2A9.toInt(), false).apply { setPadding(liveDp(ctx, 12), 0, liveDp(ctx, 12), liveDp(ctx, 6)) })
        card.addView(button(ctx, "▶ Watch", LIVE_RED, 0xFFFFFFFF.toInt()) { watch(e) },
            LinearLayout.LayoutParams(-2, -2).apply { marginStart = liveDp(ctx, 12) })
        c.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = liveDp(ctx, 10) })
    }

    private fun row(c: LinearLayout, e: VlEvent, time: String, upcoming: Boolean) {
        val ctx = c.context
        val r = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, liveDp(ctx, 6), 0, liveDp(ctx, 6)) }
        val info = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        info.addView(text(ctx, title(e), 15f, liveColor(ctx, R.attr.textColor), true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        info.addView(text(ctx, listOf(e.league, time).filter { it.isNotBlank() }.joinToString("  ·  "), 12f, liveColor(ctx, R.attr.grayTextColor), false))
        // Zero width with weight 1 lets the text take the leftover space and keeps the remind
        // button at the end.
        r.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
        if (upcoming) r.addView(remindButton(ctx, e))
        c.addView(r)
    }

    /**
     * Read at render time, so the label changes only after render runs again.
     */
    private fun remindLabel(e: VlEvent) = if (e.id in reminded) "✓ Reminder set" else "Remind me"

    private fun remindButton(ctx: Context, e: VlEvent) = button(ctx, remindLabel(e), 0xFF2A2F3A.toInt(), 0xFFFFFFFF.toInt()) { remind(e) }

    private fun remind(e: VlEvent) {
        if (JalrozaApi.token.isBlank()) { JalrozaAuthGate.requestLogin?.invoke(); return }
        // Captured before the request, so the toggle direction and the local update below agree
        // even if the set changes meanwhile.
        val on = e.id in reminded
        viewLifecycleOwner.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { toggleRemind(on, e) }
            // On failure the server's message is shown when non-blank, and both the set and the
            // screen stay unchanged.
            if (r?.optBoolean("ok", false) != true) { toast(r?.optString("message")?.ifBlank { null } ?: "Could not change the reminder."); return@launch }
            if (on) reminded -= e.id else reminded += e.id
            toast(if (on) "Reminder removed." else "We'll remind you when it starts.")
            render()
        }
    }

    private fun watch(e: VlEvent) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A null reply means the server was not reached; a reply that is not ok shows its own
            // message or a default.
            val r = withContext(Dispatchers.IO) { openStreamReply(e) } ?: return@launch toast("Could not reach the server.")
            if (!r.ok) return@launch toast(r.message ?: "No working stream right now.")
            play(e, r)
        }
    }

    private suspend fun play(e: VlEvent, r: VlStreamReply) {
        // The player's live rail marks this event as the one playing.
        JalrozaPlayerSkin.liveId = e.id
        // Both are set before playReply, so they are already in place when playback starts.
        JalrozaWatching.liveCtx = JalrozaWatching.LiveCtx(e.id.toString(), title(e), e.poster)
        playReply(r)
    }

    private fun unlock(e: VlEvent) {
        if (JalrozaApi.token.isBlank()) { JalrozaAuthGate.requestLogin?.invoke(); return }
        viewLifecycleOwner.lifecycleScope.launch {
            val h = withContext(Dispatchers.IO) { unlockHd(e) } ?: return@launch toast("Could not reach the server.")
            // A newly charged or already owned HD goes on to open the stream; an ok reply with
            // neither flag falls to the else branch and stops there.
            when {
                h.ok && h.charged -> toast("HD unlocked for ${h.cost} credits. ${h.balance} left.")
                h.ok && h.already -> toast("You already have HD for this match.")
                h.error == "insufficient_credits" -> {
                    toast("Not enough credits: HD costs ${h.cost}, you have ${h.balance}.")
                    // Lack of credits also opens the shop, and the stream is not requested.
                    activity?.let { JalrozaDownloadGate.openShop(it) }
                    return@launch
                }
                else -> return@launch toast("Could not unlock HD.")
            }
            // The stream is requested only after HD is confirmed, and it then plays through the
            // same path as Watch.
            val r = withContext(Dispatchers.IO) { unlockStream(e) } ?: return@launch toast("Could not reach the server.")
            if (!r.ok) return@launch toast(r.message ?: "No working stream right now.")
            play(e, r)
        }
    }
}
