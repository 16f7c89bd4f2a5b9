/*
 * Shows a row of five tappable reaction cells under the live view, with a viewer caption, and
 * floats reaction glyphs over the video. Panel builds the strip and inserts it into the host box.
 * A main-thread coroutine then polls the pulse endpoint every 2.5 s, merges server counts and
 * spawns glyphs for others' recent reactions. Taps update local state at once and post in the
 * background. The object-level glyphs and emos maps hold the views the live panel registered, so
 * setTeam can swap stock glyphs for team emote codes at any time.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalroza.stream4.AppSettings
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Crowd reactions over the live unit.
//
// Contract:
//   • Pulse every 2.5s: GET /live/{eid}/pulse?since=N →
//       {ok, viewers, counts:{t:n}, recent:[{t}], seq}. Advance `since` to the returned seq.
//   • Tap sends POST /live/{eid}/react {type}, with a client-optimistic tally and a floating glyph.
//   • types: fire, heart, bolt, drop, gg. Team emote codes (up to 5, in type order) are shown
//     instead of the stock glyphs.
//
// All HTTP goes through JalrozaApi.get/post. The strip is inserted into the host box at index 2.
object JalrozaLiveReactions {

    /**
     * Fixed order: team emote codes, cell order and count updates are all matched by index into
     * this list.
     */
    private val TYPES = listOf("fire", "heart", "bolt", "drop", "gg")

    /**
     * Team emote codes aligned by index with TYPES; at most five are kept.
     */
    private var teamRe: List<String> = emptyList()
    /**
     * Keyed by reaction type; filled by Panel, emptied on detach when the registered view still
     * belongs to that panel's cell.
     */
    private val glyphs = HashMap<String, View>()
    private val emos = HashMap<String, TextView>()

    // Swaps the reaction buttons to team emote codes, or back to the stock glyph where there is none.
    fun setTeam(re: List<String>) {
        // Codes past the fifth have no type to map to and are dropped.
        teamRe = re.take(5)
        applyRe()
    }

    /**
     * For each type, the team code at the same index is shown if present and non-empty, otherwise
     * the stock glyph. For example, with two codes, fire and heart show emotes and bolt, drop and
     * gg keep their glyphs. Types with no registered views are skipped.
     */
    private fun applyRe() {
        TYPES.forEachIndexed { i, t ->
            val code = teamRe.getOrNull(i) ?: ""
            emos[t]?.apply {
                text = code
                visibility = if (code.isNotEmpty()) View.VISIBLE else View.GONE
            }
            glyphs[t]?.visibility = if (code.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    // No-op when the strip is already in this box.
    fun attach(box: LinearLayout, root: ConstraintLayout, eid: String) {
        // The tag is set on the strip container, so a second call for the same box finds it and
        // creates no second panel or poller.
        if (box.findViewWithTag<View>(TAG) != null) return
        // The box must already hold at least two children, because the strip is inserted at index
        // 2.
        Panel(box, root, eid)
    }

    private fun colorOf(t: String) = when (t) {
        "fire" -> 0xFFFF7A2F.toInt()
        "heart" -> 0xFFFF5C7A.toInt()
        "bolt" -> 0xFFFFD23F.toInt()
        "drop" -> 0xFF5AA9FF.toInt()
        else -> 0xFFE8ECF4.toInt()        // gg
    }

    /**
     * Owns one strip, its overlay layer and its polling coroutine. The constructor alone starts
     * everything, with no separate start call.
     */
    internal class Panel(val box: LinearLayout, val root: ConstraintLayout, val eid: String) {
        private val ctx: Context = box.context
        private val accent = jalrozaAccent(ctx)
        /**
         * Main dispatcher so pulse and tap can touch views directly. SupervisorJob keeps a failed
         * post from cancelling the poll loop.
         */
        private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

        /**
         * Local tallies per type. They only ever grow: taps add 1 and pulses take the larger of
         * local and server values.
         */
        private val counts = HashMap<String, Int>()
        private val countViews = HashMap<String, TextView>()
        private val cells = HashMap<String, LinearLayout>()
        private val caption = TextView(ctx)
        private val ov = FrameLayout(ctx)  // floating-glyph layer over the video
        /**
         * The type whose cell is drawn with the accent ring; only the last tapped type is
         * highlighted.
         */
        private var mine = ""             // my active reaction (drives one active ring)
        /**
         * Sequence cursor sent to the server; it advances only after an ok response.
         */
        private var since = 0
        /**
         * Stays true until the first successful pulse, so its recent list is treated as a baseline
         * and not animated.
         */
        private var first = true

        private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

        /**
         * A fresh drawable per call, so cells never share one mutable background.
         */
        private fun cellBg(active: Boolean) = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(if (active) 0xFF0F2A25.toInt() else 0xFF121620.toInt())
            setStroke(dp(1), if (active) accent else 0xFF232A38.toInt())
        }

        /**
         * Integer division trims to hundreds before scaling. For example, 1234 becomes 12 and then
         * "1.2k", and 15000 becomes "15.0k". Below 1000 the plain number is shown.
         */
        private fun fmt(n: Int): String = if (n >= 1000) "${n / 100 / 10.0}k" else n.toString()

        init {
            val box2 = LinearLayout(ctx).apply {
                tag = TAG; orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(10))
            }
            caption.textSize = tvTs(10f)
            caption.typeface = Typeface.MONOSPACE
            caption.setTextColor(accent)
            caption.letterSpacing = 0.12f
            caption.text = "WATCHING"
            box2.addView(caption)

            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (t in TYPES) {
                val cell = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    background = cellBg(false)
                    minimumHeight = dp(48)
                    contentDescription = "$t reaction"
                    setOnClickListener { tap(t, this) }
                }
                val glyph = Glyph(ctx, t)
                glyphs[t] = glyph
                cell.addView(glyph, LinearLayout.LayoutParams(dp(20), dp(20)))
                val e = TextView(ctx).apply { textSize = 16f; gravity = Gravity.CENTER; visibility = View.GONE }
                emos[t] = e
                cell.addView(e)
                val c = TextView(ctx).apply {
                    textSize = tvTs(10f)
                    typeface = Typeface.MONOSPACE
                    setTextColor(0xFFB8C1D3.toInt())
                    text = "0"
                    gravity = Gravity.CENTER
                }
                cell.addView(c)
                countViews[t] = c
                cells[t] = cell
                row.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(3); rightMargin = dp(3)
                })
            }
            box2.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            // Placed at index 2 in the host box. A child list shorter than two throws here.
            box.addView(box2, 2)
            // Applies any team codes set before this panel existed.
            applyRe()
            JalrozaScoreBursts.attach(box, root, eid)

            // Floating-glyph layer laid over the video (bottom-right), pass-through so taps reach the player.
            ov.clipChildren = false; ov.isClickable = false
            // Fixed 56×170 dp column pinned bottom-right. Spawned glyphs rise 150 dp inside it.
            root.addView(ov, ConstraintLayout.LayoutParams(dp(56), dp(170)).apply {
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                rightMargin = dp(14)
                // Lifted higher on phone than on TV.
                bottomMargin = dp(if (JalrozaTvSignIn.isTv()) 120 else 330)
            })

            // Stop polling once the host container is detached.
            box.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // Re-registers this panel's own cell children in the shared maps, since a detach
                // may have removed them. Child 0 is the glyph and child 1 the emote text, matching
                // the order the views were added in init.
                override fun onViewAttachedToWindow(v: View) {
                    for (t in TYPES) cells[t]?.let { cell ->
                        glyphs[t] = cell.getChildAt(0)
                        emos[t] = cell.getChildAt(1) as TextView
                    }
                    applyRe()
                }
                // Cancelling the scope ends the poll loop and any pending react posts. Map entries
                // are removed only when they still point into this panel's cells, so views
                // registered by another panel stay.
                override fun onViewDetachedFromWindow(v: View) {
                    scope.cancel()
                    for (t in TYPES) {
                        if (glyphs[t]?.parent === cells[t]) glyphs.remove(t)
                        if (emos[t]?.parent === cells[t]) emos.remove(t)
                    }
                }
            })

            // pulse runs before the first delay, so counts load right away and then every 2500 ms
            // until the scope is cancelled.
            scope.launch { while (isActive) { pulse(); delay(2500) } }
        }

        /**
         * Redraws every count and ring from counts and mine; both tap and pulse call it after
         * changing that state.
         */
        private fun refresh() {
            for (t in TYPES) countViews[t]?.text = fmt(counts[t] ?: 0)
            for (t in TYPES) {
                val active = t == mine
                cells[t]?.background = cellBg(active)
                countViews[t]?.setTextColor(if (active) accent else 0xFFB8C1D3.toInt())
            }
        }

        private fun tap(t: String, v: View) {
            mine = t
            // The server may report less than this for a while; the maxOf merge in pulse keeps the
            // higher local value.
            counts[t] = (counts[t] ?: 0) + 1   // client-optimistic; poller reconciles
            refresh()
            spawn(t)
            // Settings are read on every tap, so a haptics toggle takes effect without rebuilding
            // the panel.
            val s = AppSettings(v.context)
            if (s.ui.hapticsEnabled.get()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            scope.launch {
                // Fire-and-forget.
                withContext(Dispatchers.IO) { JalrozaApi.post("/live/$eid/react", mapOf("type" to t)) }
            }
        }

        // One floating item flying up + fading along a jittered x. Skipped entirely when reduce-motion is
        // set (the count still updates via refresh()); capped so a reaction storm can't pile up views.
        private fun spawn(t: String) {
            if (AppSettings(ctx).ui.reduceMotion.get()) return
            // Each glyph removes itself when its animation ends, so at most 13 can be in flight.
            if (ov.childCount > 12) return
            val v = Glyph(ctx, t)
            // Size varies from 18 to 27 dp, and the right margin falls below 30 dp, so glyphs
            // don't stack exactly.
            val size = dp(18 + Random.nextInt(10))
            ov.addView(v, FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                rightMargin = Random.nextInt(dp(30))
            })
            // Duration is 1700 to 2299 ms, so glyphs spawned together drift apart.
            v.animate()
                .translationY(-dp(150).toFloat())
                .alpha(0f)
                .setDuration(1700 + Random.nextLong(600))
                .withEndAction { ov.removeView(v) }
                .start()
        }

        private suspend fun pulse() {
            // Hide while the host box is hidden or not laid out yet.
            ov.visibility = if (box.visibility == View.VISIBLE && box.height > 0) View.VISIBLE else View.GONE
            // A null result, such as a failed request, ends this round; the loop tries again after
            // the delay.
            val s = withContext(Dispatchers.IO) {
                JalrozaApi.get("/live/$eid/pulse", mapOf("since" to since.toString()))
            } ?: return
            // An ok value that is missing or false skips all updates, including advancing since.
            if (!s.optBoolean("ok", false)) return
            caption.text = "${fmt(s.optInt("viewers"))} WATCHING"
            // Per-type max merge: local 5 and server 3 keeps 5; local 5 and server 7 shows 7.
            s.optJSONObject("counts")?.let { cn ->
                for (t in TYPES) counts[t] = maxOf(counts[t] ?: 0, cn.optInt(t))
            }
            refresh()
            // Spawns at most four glyphs per pulse, however many entries come back, so a busy feed
            // is thinned rather than queued.
            s.optJSONArray("recent")?.let { recent ->
                if (!first) {
                    var burst = 0
                    for (i in 0 until recent.length()) {
                        if (burst >= 4) break
                        val r = recent.optJSONObject(i) ?: continue
                        val t = r.optString("t")
                        spawn(t); burst++
                    }
                }
            }
            first = false                       // first pull is baseline — don't replay history
            // A missing seq keeps the old cursor, so the same window is requested again.
            since = s.optInt("seq", since)
        }
    }

    // Each button draws its own glyph. Path coordinates are authored on a 24×24 grid and scaled to
    // whatever size the view is laid out at.
    private class Glyph(c: Context, val type: String) : View(c) {
        /**
         * One paint per view; its color is fixed by type at construction.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()

        init { p.color = colorOf(type) }

        override fun onDraw(cv: Canvas) {
            // The gg glyph is text, not a path. Its baseline sits at 72% of the height, so the
            // bold glyphs fill most of the box.
            if (type == "gg") {
                p.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                p.textSize = height * 0.72f
                p.textAlign = Paint.Align.CENTER
                cv.drawText("GG", width / 2f, height * 0.72f, p)
                return
            }
            // Maps the 24-unit grid onto the shorter side. In a 20 dp cell, one grid unit is 20/24
            // dp.
            val s = minOf(width, height) / 24f
            cv.save(); cv.scale(s, s)
            cv.drawPath(path, p)
            cv.restore()
        }

        init {
            // Any type other than these four and gg leaves the path empty, so that glyph draws
            // nothing.
            when (type) {
                "heart" -> {
                    path.moveTo(12f, 21f); path.cubicTo(12f, 21f, 4f, 15.8f, 4f, 10f)
                    path.cubicTo(4f, 7.5f, 6f, 5.5f, 8.5f, 5.5f); path.cubicTo(10f, 5.5f, 11.3f, 6.3f, 12f, 7.5f)
                    path.cubicTo(12.7f, 6.3f, 14f, 5.5f, 15.5f, 5.5f); path.cubicTo(18f, 5.5f, 20f, 7.5f, 20f, 10f)
                    path.cubicTo(20f, 15.8f, 12f, 21f, 12f, 21f); path.close()
                }
                "fire" -> {
                    path.moveTo(12f, 2f); path.cubicTo(13f, 6f, 17f, 8f, 17f, 13f); path.cubicTo(17f, 15.8f, 14.8f, 18f, 12f, 18f)
                    path.cubicTo(9.2f, 18f, 7f, 15.8f, 7f, 13f); path.cubicTo(7f, 11f, 8f, 10f, 9f, 9f)
                    path.cubicTo(9f, 11f, 10f, 12f, 11f, 12f); path.cubicTo(11f, 8f, 10f, 6f, 12f, 2f); path.close()
                }
                "bolt" -> {
                    path.moveTo(13f, 2f); path.lineTo(4f, 14f); path.lineTo(10f, 14f)
                    path.lineTo(9f, 22f); path.lineTo(18f, 10f); path.lineTo(12f, 10f); path.close()
                }
                "drop" -> {
                    path.moveTo(12f, 2f); path.cubicTo(12f, 2f, 19f, 9.5f, 19f, 14.5f)
                    path.cubicTo(19f, 18.4f, 15.9f, 21.5f, 12f, 21.5f); path.cubicTo(8.1f, 21.5f, 5f, 18.4f, 5f, 14.5f)
                    path.cubicTo(5f, 9.5f, 12f, 2f, 12f, 2f); path.close()
                }
            }
        }
    }

    /**
     * Marks the strip container so attach can find an existing strip in a box.
     */
    private const val TAG = "jalroza_live_rx"
}
