package com.jalroza.stream.jalroza

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import com.google.android.material.navigation.NavigationBarView
import com.jalroza.stream.R
import com.jalroza.stream4.AppSettings

/**
 * Styles the navigation rail: a custom background drawable (frosted pane,
 * selection beam, focus ring, LIVE indicator) and state-dependent icon tints.
 * Animated parts are skipped when the reduce-motion setting is on.
 */
internal object JalrozaNavRail {

    private const val GOLD = 0xFFE3B23C.toInt()
    private const val RED = 0xFFE0313B.toInt()
    private const val MUTED = 0xFF7D8496.toInt()

    fun install(a: Activity) {
        try {
            // Returns quietly when the current layout has no nav_rail_view.
            val rail = a.findViewById<NavigationBarView>(R.id.nav_rail_view) ?: return
            // Deferred with post so styling runs on the UI thread after this call returns; an
            // exception there leaves the rail with its stock look instead of crashing the
            // activity.
            rail.post { try { style(rail) } catch (_: Exception) {} }
        } catch (_: Exception) {}
    }

    private fun tints(rail: NavigationBarView, liveOn: Boolean) {
        // ColorStateList takes the first state set that matches, and the empty set matches every
        // state, so it must stay last or checked icons would never get their own colour.
        val cs = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        // Checked icons are white on the LIVE item, which sits on the red orb, and gold on every
        // other item; unchecked icons are MUTED.
        rail.itemIconTintList = ColorStateList(cs, intArrayOf(
            if (liveOn) Color.WHITE else GOLD, MUTED))
    }

    private fun style(rail: NavigationBarView) {
        val d = rail.resources.displayMetrics.density
        // Flat rail: no lift shadow.
        rail.elevation = 0f
        // The stock indicator, ripple and item background are cleared so RailBg alone marks the
        // selection.
        rail.setItemActiveIndicatorEnabled(false)
        rail.itemRippleColor = ColorStateList.valueOf(Color.TRANSPARENT)
        try { rail.itemBackground = null } catch (_: Exception) {}
        // Sets the first tint now, because the pre-draw listener only retints after a change.
        tints(rail, rail.selectedItemId == R.id.navigation_live)
        rail.background = RailBg(rail, d)  // drawn under icons, labels, active line

        // On selection change: retint, scale the LIVE item and redraw — the beam
        // lives in the Drawable, so it follows the selection.
        var ref = -1
        // Pre-draw fires on every frame, so ref keeps the last selection seen and the work runs
        // only when it changes; -1 matches no item id, which forces a first pass.
        rail.viewTreeObserver.addOnPreDrawListener {
            try {
                val sel = rail.selectedItemId
                if (sel != ref) {
                    ref = sel
                    val onLive = sel == R.id.navigation_live
                    tints(rail, onLive)
                    // Scales the LIVE item to 1.2x over 220 ms when it is selected, and back to 1x
                    // when it is not.
                    rail.findViewById<View>(R.id.navigation_live)?.animate()
                        ?.scaleX(if (onLive) 1.2f else 1f)?.scaleY(if (onLive) 1.2f else 1f)
                        ?.setDuration(220)?.start()
                    // RailBg reads the selection only in draw, so the beam and orb move only after
                    // this invalidate.
                    rail.invalidate()
                }
            } catch (_: Exception) {}
            // Returning true lets the current frame draw; false would cancel it.
            true
        }
        // Redraw the focus ring whenever focus moves.
        rail.viewTreeObserver.addOnGlobalFocusChangeListener { _, _ -> rail.invalidate() }
    }

    /** One surface under the whole rail: frosted body + selection beam + LIVE indicator. */
    private class RailBg(val rail: NavigationBarView, val d: Float) : Drawable() {
        /**
         * Read once when the drawable is built, so a later change to the setting is not seen by
         * this instance; if the setting cannot be read, animation stays on.
         */
        private val still = try {
            AppSettings(rail.context).ui.reduceMotion.get()
        } catch (_: Exception) {
            false
        }
        private val scratchRect = Rect()
        // Paints are built once and reused on every draw.
        private val glass = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xDB18161E.toInt() }
        private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = d; color = 0x40E3B23C }
        private val beam = Paint(Paint.ANTI_ALIAS_FLAG)
        private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD }
        private val orb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RED }
        private val chip = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RED }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 2f * d; color = GOLD }
        // Ring drawn around the focused item inside the rail.
        private val focus = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3f * d; color = GOLD }
        private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = RED }
        private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 9f * d; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
            letterSpacing = 0.1f }

        /**
         * Returns null for a missing or unmeasured view (width 0), so callers skip items that are
         * not laid out yet.
         */
        private fun box(v: View?): RectF? {
            if (v == null || v.width == 0) return null
            scratchRect.set(0, 0, v.width, v.height)
            // v must be a descendant of rail or the platform throws, which is why the focused view
            // goes through inRail first.
            rail.offsetDescendantRectToMyCoords(v, scratchRect)
            // Copied because scratchRect is reused by every call.
            return RectF(scratchRect)
        }

        private fun inRail(v: View?): Boolean {
            var o: Any? = v
            // Walks up the parents; true only for a strict descendant, so the rail itself yields
            // false.
            while (o is View) { if (o === rail) return v !== rail; o = o.parent }
            return false
        }

        override fun draw(c: Canvas) {
            val b = bounds
            val rt = 8 * d
            // Frame the menu items when they are laid out: the pane spans from
            // a bit above the first item to a bit below the last one.
            var menuTop = Float.MAX_VALUE; var menuBot = -1f
            for (id in intArrayOf(R.id.navigation_home, R.id.navigation_browse,
                    R.id.navigation_lounge, R.id.navigation_live, R.id.navigation_settings)) {
                val br = box(rail.findViewById(id)) ?: continue
                if (br.top < menuTop) menuTop = br.top
                if (br.bottom > menuBot) menuBot = br.bottom
            }
            // No items measured yet -> the pane is the rail's own bounds, inset.
            val pane = if (menuBot > 0f) {
                // Example with d = 2, first item top 100 and last item bottom 500: top = max(b.top
                // + 16, 40) and bottom = min(b.bottom - 16, 568), so the pane never leaves the
                // inset bounds.
                RectF(b.left + rt, maxOf(b.top + rt, menuTop - 30f * d),
                    b.right - rt, minOf(b.bottom - rt, menuBot + 34f * d))
            } else {
                RectF(b.left + rt, b.top + rt, b.right - rt, b.bottom - rt)
            }
            c.drawRoundRect(pane, 22f * d, 22f * d, glass)
            // Same radius as the fill so the border lies exactly on its edge.
            c.drawRoundRect(pane, 22f * d, 22f * d, edge)

            val liveId = R.id.navigation_live
            val sel = rail.selectedItemId
            val selBox = box(rail.findViewById(sel))
            // LIVE gets no beam; the orb marks it instead.
            if (selBox != null && sel != liveId) {
                // The beam crosses the pane at the active item's height.
                beam.shader = LinearGradient(pane.left, 0f, pane.right, 0f,
                    intArrayOf(0x00E3B23C, 0x47E3B23C, 0x00E3B23C),
                    null, Shader.TileMode.CLAMP)
                // The band is 40 dp tall, centred on the selected item, and spans the pane's full
                // width.
                c.drawRect(pane.left, selBox.centerY() - 20f * d, pane.right, selBox.centerY() + 20f * d, beam)
                // Gold tick at the pane's left edge, level with the selected item.
                c.drawRoundRect(pane.left + 3f * d, selBox.centerY() - 12f * d,
                    pane.left + 7f * d, selBox.centerY() + 12f * d, 2f * d, 2f * d, tick)
            }

            // Focus ring around the focused view, if it belongs to the rail.
            val fv = rail.findFocus()
            // A null or outside focus fails this check, so no ring is drawn.
            if (inRail(fv)) {
                val fb = box(fv)
                if (fb != null) c.drawCircle(fb.centerX(), fb.centerY(), 25f * d, focus)
            }

            // LIVE: a red orb with "ON AIR" when selected; otherwise a blinking
            // LIVE chip while something is airing.
            val lb = box(rail.findViewById(liveId)) ?: return
            val lx = lb.centerX(); val ly = lb.centerY()
            val now = System.currentTimeMillis()
            if (sel == liveId) {
                val ringR = 20f * d
                if (!still) {
                    // Pulsing halo that swells and fades out around the orb.
                    val t = (now % 1600L) / 1600f
                    halo.alpha = (90f * (1f - t)).toInt()
                    c.drawCircle(lx, ly, ringR + 10f * d * t, halo)
                    // Each frame queues the next one, so the pulse stops by itself once LIVE is
                    // deselected or reduce-motion is on.
                    rail.postInvalidateDelayed(60)
                }
                c.drawCircle(lx, ly, ringR, orb)
                // The gold ring is stroked over the filled orb at the same radius.
                c.drawCircle(lx, ly, ringR, ring)
                txt.color = GOLD
                // Placed under the orb, 14 dp below its bottom edge.
                c.drawText("ON AIR", lx, ly + ringR + 14f * d, txt)
            } else if (JalrozaNavBar.liveNow) {
                // The chip shows in even 600 ms slots, so it blinks with a 1.2 s period; with
                // reduce-motion on, it stays visible.
                if (still || (now / 600L) % 2L == 0L) {
                    val cw = 28f * d; val ch = 13f * d
                    val cx = lx + 4f * d; val cy = ly - 24f * d
                    c.drawRoundRect(cx, cy, cx + cw, cy + ch, 3f * d, 3f * d, chip)
                    txt.color = Color.WHITE
                    c.drawText("LIVE", cx + cw / 2f, cy + ch - 3.5f * d, txt)
                }
                // The delay matches the slot length, so each redraw lands on the next blink state.
                if (!still) rail.postInvalidateDelayed(600)
            }
        }

        /**
         * Alpha and colour filters are ignored; every paint keeps its own colour.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        /**
         * Translucent because the pane has rounded corners and a partly transparent fill.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
