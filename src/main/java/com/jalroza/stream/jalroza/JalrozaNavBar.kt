package com.jalroza.stream.jalroza

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import com.google.android.material.navigation.NavigationBarView
import com.jalroza.stream.R

/**
 * Bottom navigation styling — dark glass strip with a sliding gold
 * spotlight that tracks the active tab, gold/muted icon tint, and the
 * Live tab rendered as an "On Air" orb with a pulse ring and ON AIR
 * label while it is selected. It styles the existing NavigationBarView
 * and adds a small own-drawn view under the Live icon; all tab logic
 * stays in the activities.
 */
internal const val NB_GOLD = 0xFFE3B23C.toInt()
internal const val NB_GOLD2 = 0xFFF6D77C.toInt()
internal const val NB_MUTED = 0xFF8D7F78.toInt()
internal const val NB_RED = 0xFFD7263D.toInt()

object JalrozaNavBar {
    private var orb: LiveOrb? = null
    var liveNow: Boolean = false
        set(v) {
            field = v
            // postInvalidate lets liveNow be set from any thread; before setupLive runs, orb is
            // null and this does nothing.
            orb?.postInvalidate()
        }

    fun install(a: Activity) {
        try {
            val nav = a.findViewById<NavigationBarView>(R.id.nav_view) ?: return
            val d = a.resources.displayMetrics.density
            reorder(nav)
            nav.elevation = 0f
            // The Material indicator is turned off because the drawn spotlight marks the
            // selection.
            nav.isItemActiveIndicatorEnabled = false
            nav.itemRippleColor = ColorStateList.valueOf(0x22E3B23C)
            nav.itemIconTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(NB_GOLD, NB_MUTED),
            )
            val bg = NavBg(d)
            nav.background = bg
            // Float the bar: inset from the side and bottom edges.
            (nav.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                val i = (14f * d).toInt()
                lp.setMargins(i, 0, i, i)
                nav.layoutParams = lp
            }
            // Measure-dependent setup is deferred until after layout.
            nav.post {
                try {
                    setupLive(nav, d)
                    bg.moveTo(nav, nav.selectedItemId, false)
                } catch (_: Exception) {
                }
            }
            // Track the selected item before every draw so the spotlight
            // follows both tab taps and programmatic selection changes.
            var lastId = nav.selectedItemId
            nav.viewTreeObserver.addOnPreDrawListener {
                try {
                    val id = nav.selectedItemId
                    // ready() stays false until moveTo sees a laid-out item with nonzero width, so
                    // this retries on every frame until the spotlight is placed once.
                    val first = !bg.ready()
                    if (id != lastId || first) {
                        // The first placement snaps into position; only real selection changes
                        // animate.
                        val anim = id != lastId
                        lastId = id
                        bg.moveTo(nav, id, anim)
                        orb?.setOn(id == R.id.navigation_live)
                    }
                } catch (_: Exception) {
                }
                // Returning true lets the frame draw normally.
                true
            }
        } catch (_: Exception) {
        }
    }

    /** Rebuilds the menu in the order Home | Browse | Live | Lounge |
     *  Settings when it holds five items in a different order. */
    private fun reorder(nav: NavigationBarView) {
        val menu = nav.menu
        val desired = intArrayOf(
            R.id.navigation_home,
            R.id.navigation_browse,
            R.id.navigation_live,
            R.id.navigation_lounge,
            R.id.navigation_settings,
        )
        // Nothing to do unless there are exactly five items and at least one is out of place.
        if (menu.size() != desired.size || desired.indices.all { menu.getItem(it).itemId == desired[it] }) {
            return
        }
        // The `?: return` inside the inline map leaves reorder entirely, so if any id is missing
        // the menu is left untouched and never cleared.
        val items = desired.map { menu.findItem(it) ?: return }.map {
            Triple(it.itemId, it.title, it.icon)
        }
        // Clearing is safe only because every id, title and icon was captured in the line above.
        menu.clear()
        items.forEachIndexed { i, (id, title, icon) ->
            menu.add(0, id, i, title).setIcon(icon).setCheckable(true)
        }
    }

    /** The Live icon becomes the On Air orb: a LiveOrb view is layered
     *  under the icon in the item (clipping is turned off up the tree so
     *  the pulse ring can render outside the bar); the icon itself lifts
     *  up and turns white when selected. */
    private fun setupLive(nav: NavigationBarView, d: Float) {
        val item = nav.findViewById<View>(R.id.navigation_live) as? ViewGroup ?: return
        val icon = findImage(item) ?: return
        val o = LiveOrb(nav.context, icon, d)
        // Index 0 puts the orb behind the icon; both sizes are match_parent.
        item.addView(o, 0, ViewGroup.LayoutParams(-1, -1))
        // The lift translates the icon up by about 26dp — turn off clipping
        // on its ancestors so the raised icon isn't cut off.
        var v: View? = icon
        // The walk includes nav itself and stops below its parent, which is handled on its own
        // line after the loop.
        while (v != null && v != nav.parent as? View) {
            (v as? ViewGroup)?.apply {
                clipChildren = false
                clipToPadding = false
            }
            v = v.parent as? View
        }
        (nav.parent as? ViewGroup)?.clipChildren = false
        orb = o
        // The pre-draw listener only calls setOn when the selection changes, and orb may still
        // have been null then, so an initial Live selection is applied here.
        if (nav.selectedItemId == R.id.navigation_live) o.setOn(true)
    }

    private fun findImage(v: View): ImageView? {
        if (v is ImageView) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) findImage(v.getChildAt(i))?.let { return it }
        }
        return null
    }

    /** Floating dark-glass pill with the sliding gold spotlight beam. */
    private class NavBg(private val scale: Float) : Drawable() {
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xEB161011.toInt() }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = scale
            color = 0x52E3B23C
        }
        private val beam = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rim = Paint(Paint.ANTI_ALIAS_FLAG)
        private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        private val clip = Path()
        private val path = Path()
        private var cx = -1f
        private var slot = 0f
        private var top = 0f
        private var bottom = 0f
        private var alphaF = 1f // spotlight visibility (0 while Live is active)
        private var anim: ValueAnimator? = null

        fun ready(): Boolean = cx >= 0f

        fun moveTo(nav: NavigationBarView, itemId: Int, animate: Boolean) {
            val item = nav.findViewById<View>(itemId) ?: return
            // Before layout the item has no width; returning leaves cx at -1 so the next pre-draw
            // tries again.
            if (item.width == 0) return
            val r = Rect()
            item.getDrawingRect(r)
            nav.offsetDescendantRectToMyCoords(item, r)
            val target = r.exactCenterX()
            slot = r.width().toFloat()
            top = r.top.toFloat()
            bottom = r.bottom.toFloat()
            val targetAlpha = if (itemId == R.id.navigation_live) 0f else 1f
            // Cancelling first lets a new tap start from the current mid-flight cx instead of two
            // animators fighting.
            anim?.cancel()
            // cx of -1 means never placed, so animating from it would sweep in from the left edge.
            if (!animate || cx < 0f) {
                cx = target
                alphaF = targetAlpha
                invalidateSelf()
                return
            }
            val from = cx
            val fromAlpha = alphaF
            anim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 400L
                interpolator = OvershootInterpolator(1.3f)
                addUpdateListener {
                    val p = it.animatedValue as Float
                    cx = from + (target - from) * p
                    // The overshoot interpolator drives p above 1, so alpha is clamped while cx
                    // deliberately overshoots the target before settling.
                    alphaF = (fromAlpha + (targetAlpha - fromAlpha) * p).coerceIn(0f, 1f)
                    invalidateSelf()
                }
                start()
            }
        }

        override fun draw(c: Canvas) {
            val b = bounds
            val r = 24f * scale
            // Stroke is centered on the path, half of it bleeds past the edge.
            val inset = scale / 2f
            rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset)
            c.drawRoundRect(rect, r, r, fill)
            // Nothing is drawn until placed, or while faded out on Live.
            if (cx >= 0f && alphaF > 0.01f) {
                val save = c.save()
                clip.reset()
                clip.addRoundRect(rect, r, r, Path.Direction.CW)
                c.clipPath(clip)
                // Trapezoid beam: narrow at the bar top, widening and fading downward.
                val yTop = b.top.toFloat()
                // At least 40dp tall, e.g. 80px at density 2, even if the item is shorter.
                val len = (bottom - top).coerceAtLeast(40f * scale)
                // The beam peaks at half opacity: alphaF 1 gives 0x80 in the top byte, alphaF 0.5
                // gives 0x40.
                val a = (alphaF * 0x80).toInt() shl 24
                beam.shader = LinearGradient(
                    0f, yTop, 0f, yTop + len * 0.85f,
                    a or (NB_GOLD2 and 0x00FFFFFF), (0x00E3B23C), Shader.TileMode.CLAMP,
                )
                path.reset()
                // Top edge spans 0.24 of the slot and the bottom the full slot, e.g. 48px widening
                // to 200px for a 200px tab.
                path.moveTo(cx - slot * 0.12f, yTop)
                path.lineTo(cx + slot * 0.12f, yTop)
                path.lineTo(cx + slot * 0.50f, yTop + len)
                path.lineTo(cx - slot * 0.50f, yTop + len)
                path.close()
                c.drawPath(path, beam)
                // Rim along the top edge and a dot at the bottom of the selected tab.
                val ra = (255 * alphaF).toInt()
                rim.color = NB_GOLD2
                rim.alpha = ra
                c.drawRoundRect(
                    cx - slot * 0.16f, yTop, cx + slot * 0.16f, yTop + 3f * scale,
                    1.5f * scale, 1.5f * scale, rim,
                )
                dot.color = NB_RED
                dot.alpha = ra
                c.drawCircle(cx, bottom - 9f * scale, 2f * scale, dot)
                c.restoreToCount(save)
            }
            // The outline is drawn after restoring the clip so it sits above the beam and is not
            // cut in half.
            c.drawRoundRect(rect, r, r, stroke)
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }

    /** On-Air orb drawn under the Live icon: red pulse ring when active,
     *  the ON AIR label, and the LIVE chip (blinking dot) floating above
     *  the right side of the icon while liveNow is set. */
    private class LiveOrb(ctx: Context, private val icon: ImageView, private val scale: Float) : View(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.18f
        }
        private val bounds = Rect()
        private val chip = RectF()
        private var on = false
        private var lift = 0f // 0 = off-air, 1 = on-air (icon lifted above the label)
        private var pulse = 0f
        private var pulseAnimator: ValueAnimator? = null
        private var liftAnimator: ValueAnimator? = null

        init {
            isClickable = false
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            orb = this
            if (on && pulseAnimator == null) startPulse()
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            pulseAnimator?.cancel()
            pulseAnimator = null
            if (orb === this) orb = null
        }

        fun setOn(v: Boolean) {
            // Repeated calls with the same state leave running animations alone.
            if (v == on) {
                return
            }
            on = v
            // Icon lift animation: rises with a springy overshoot when turned on.
            liftAnimator?.cancel()
            // Starting from the current lift lets a quick off/on reversal continue smoothly
            // instead of jumping.
            liftAnimator = ValueAnimator.ofFloat(lift, if (v) 1f else 0f).apply {
                duration = if (v) 450L else 250L
                interpolator = if (v) OvershootInterpolator(2f) else DecelerateInterpolator()
                addUpdateListener {
                    lift = it.animatedValue as Float
                    applyLift()
                }
                start()
            }
            pulseAnimator?.cancel()
            pulseAnimator = null
            if (v) startPulse()
        }

        private fun startPulse() {
            pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1800L
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    pulse = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        }

        private fun applyLift() {
            // At lift 1 and density 2 the icon rises 52px and grows to 1.2x; this 26dp offset must
            // match the one in onDraw.
            icon.translationY = -26f * scale * lift
            val s = 1f + 0.2f * lift
            icon.scaleX = s
            icon.scaleY = s
            // White icon against the red orb once it is mostly lifted.
            if (lift > 0.3f) {
                icon.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_IN)
            } else {
                icon.clearColorFilter()
            }
            invalidate()
        }

        override fun onDraw(c: Canvas) {
            val parentGroup = parent as? ViewGroup ?: return
            icon.getDrawingRect(bounds)
            try {
                // This throws if the icon is not a descendant of the parent, so nothing is drawn
                // then.
                parentGroup.offsetDescendantRectToMyCoords(icon, bounds)
            } catch (_: Exception) {
                return
            }
            val cx = bounds.exactCenterX()
            // The offset rect uses layout position and ignores translationY, so the icon's lift is
            // subtracted here by hand to keep the orb on the raised icon.
            val cy = bounds.exactCenterY() - 26f * scale * lift
            // The orb follows the icon as lift grows and swells behind it.
            if (lift > 0.01f) {
                // The on-animation overshoots, so lift can exceed 1 and is clamped before becoming
                // an alpha.
                val a = (lift.coerceIn(0f, 1f) * 255).toInt()
                // The radius grows from about 13dp near lift 0 to 22dp at lift 1.
                val baseR = 22f * scale * (0.6f + 0.4f * lift)
                if (on) {
                    // Expanding, fading red ring around the on-air orb.
                    paint.shader = null
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 2f * scale
                    paint.color = NB_RED
                    paint.alpha = (230f * (1f - pulse) * lift.coerceIn(0f, 1f)).toInt().coerceIn(0, 255)
                    // At scale 1 and lift 1 the ring grows from 28px to about 38px per pulse while
                    // its alpha falls from 230 to 0.
                    c.drawCircle(cx, cy, baseR + 6f * scale + baseR * 0.45f * pulse, paint)
                }
                paint.style = Paint.Style.FILL
                paint.shader = RadialGradient(
                    cx - baseR * 0.3f,
                    cy - baseR * 0.4f,
                    baseR * 1.4f,
                    intArrayOf(0xFFFF5A6B.toInt(), NB_RED, 0xFF8E1022.toInt()),
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP,
                )
                paint.alpha = a
                c.drawCircle(cx, cy, baseR, paint)
                paint.shader = null
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2.5f * scale
                paint.color = NB_GOLD
                paint.alpha = a
                c.drawCircle(cx, cy, baseR, paint)
                textPaint.textSize = 9f * scale
                textPaint.color = NB_RED
                textPaint.alpha = a
                c.drawText("ON AIR", cx, height - 9f * scale, textPaint)
            }
            // LIVE chip floats above the icon's top-right edge (hidden
            // once the icon lifts so it never overlaps the raised orb).
            if (liveNow && lift < 0.5f) {
                val w = 28f * scale
                val h = 12f * scale
                val left = cx + 3f * scale
                val top = bounds.top.toFloat() - 7f * scale
                chip.set(left, top, left + w, top + h)
                paint.shader = null
                paint.style = Paint.Style.FILL
                paint.color = NB_RED
                c.drawRoundRect(chip, 3f * scale, 3f * scale, paint)
                // Blinking white dot — 600 ms on, 600 ms off.
                val blinkOn = (SystemClock.uptimeMillis() / 600L) % 2L == 0L
                if (blinkOn) {
                    paint.color = 0xFFFFFFFF.toInt()
                    c.drawCircle(left + 5f * scale, top + 6f * scale, 2f * scale, paint)
                }
                textPaint.textSize = 7.5f * scale
                textPaint.color = 0xFFFFFFFF.toInt()
                c.drawText("LIVE", left + 17f * scale, top + 9f * scale, textPaint)
                // Keep the blink animating while the chip is visible.
                postInvalidateDelayed(600L)
            }
        }
    }
}
