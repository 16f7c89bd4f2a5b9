/*
 * Paints a rounded chat-bubble background whose look is picked by a style name read once from
 * JSON, with companion helpers that callers use to decide on a plain fill or dark text. Each draw
 * moves to the drawable's bounds and clips to the rounded shape, except for "comic". It then
 * paints the chosen style, some of which LoungeCinema or LoungeSets handle and report whether they
 * animate, and adds an optional mention border. Animated styles keep themselves running by
 * scheduling `tick` 40 ms ahead on every draw. One Paint, rect and path are shared by all branches
 * and changed as they go.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.os.SystemClock
import kotlin.math.sin

import org.json.JSONObject

/**
 * Animated bubble backgrounds. Each style is a custom-drawn backdrop; motion comes
 * from time, so it only animates while it is being drawn. Drawing is cheap: a few
 * fills/strokes per frame, redrawn ~25fps.
 */
class BubbleDrawable(
    private val style: String,
    private val rad: Float,
    private val accent: Int,
    private val mention: Boolean
) : Drawable() {

    companion object {
        /**
         * Returns "" when the JSON is malformed or has no "style" key, so bad input falls back to
         * the classic look; for example {"style":"neon"} gives "neon".
         */
        fun styleOf(json: String): String =
            try { JSONObject(json).optString("style", "") } catch (e: Exception) { "" }

        /** Plain fill — style "classic" (and no style at all) keep the exact flat colors. */
        fun plain(json: String): Boolean = styleOf(json).let { it.isEmpty() || it == "classic" }

        /**
         * Lists the built-in styles with light backgrounds and passes every other name to
         * LoungeCinema.
         */
        fun darkText(json: String): Boolean {
            val s = styleOf(json)
            return s == "flow" || s == "comic" || s == "foil" || LoungeCinema.darkText(s)
        }

        /**
         * Parses the style once here, so draw only compares strings and never parses JSON per
         * frame.
         */
        fun make(json: String, r: Int, accent: Int, mention: Boolean): BubbleDrawable =
            BubbleDrawable(styleOf(json), r.toFloat(), accent, mention)

        /** Shared time origin, so animation time stays small enough for Float precision. */
        private val epoch = SystemClock.uptimeMillis()
    }

    /**
     * Shared by every style branch; each use starts with reset() so a shader, stroke style or
     * width from an earlier layer does not carry over.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val clip = Path()
    /**
     * Only draw schedules this, so the animation continues only while the host keeps calling draw.
     */
    private val tick = Runnable { invalidateSelf() }

    /**
     * Paint.reset() also clears the constructor's ANTI_ALIAS flag, which is why it is set again.
     */
    private fun reset() { p.reset(); p.isAntiAlias = true }

    /**
     * Overwrites `rect`. The stroke is centred on the inset outline, so an inset of u with width
     * 2u covers 0 to 2u from the edge.
     */
    private fun strokeRound(c: Canvas, w: Float, h: Float, inset: Float, width: Float, color: Int) {
        reset(); p.style = Paint.Style.STROKE; p.strokeWidth = width; p.color = color
        rect.set(inset, inset, w - inset, h - inset); c.drawRoundRect(rect, rad, rad, p)
    }

    /**
     * The gradient spans 2w and mirrors, so the pattern repeats every 4w, and shifting by up to 4w
     * per period loops with no seam. With period 6000 and now 1500, the fraction is 0.25 and the
     * shift is -w.
     */
    private fun mirror(w: Float, colors: IntArray, now: Float, period: Float): LinearGradient {
        val g = LinearGradient(0f, 0f, w * 2f, 0f, colors, null, Shader.TileMode.MIRROR)
        val mt = Matrix(); mt.setTranslate(-(now / period % 1f) * w * 4f, 0f); g.setLocalMatrix(mt)
        return g
    }

    override fun draw(c: Canvas) {
        val b = bounds
        val w = b.width().toFloat(); val h = b.height().toFloat()
        // An empty size returns before scheduling, so an animated bubble stops until something
        // draws it again.
        if (w <= 0f || h <= 0f) return
        // For example, a radius of 32 gives u = 2.
        val u = rad / 16f // line-weight unit, scales with the pill's radius
        val now = (android.os.SystemClock.uptimeMillis() - epoch).toFloat()
        // Lets each style draw in local 0..w, 0..h coordinates; restore() at the end undoes both
        // this and the clip.
        c.save(); c.translate(b.left.toFloat(), b.top.toFloat())
        rect.set(0f, 0f, w, h)
        clip.reset(); clip.addRoundRect(rect, rad, rad, Path.Direction.CW)
        if (style != "comic") c.clipPath(clip) // comic stays unclipped so its offset shadow can escape
        var animate = false

        when (style) {
            "subtitle", "premiere", "rewind", "script", "ticket", "velvet", "popcorn", "truckart" ->
                animate = LoungeCinema.bubble(c, style, rect, rad, w, h, u, now)
            "aurora" -> { // slow sweeping color glow
                reset(); p.color = 0xFF0B1030.toInt(); c.drawRoundRect(rect, rad, rad, p)
                val glow = maxOf(w, h) * 0.7f
                // The centre x swings between 0.10w and 0.40w, and the second glow's between 0.60w
                // and 0.90w. Each fades from 0x99 alpha to fully transparent at `glow`.
                reset(); p.shader = RadialGradient(w * (0.25f + 0.15f * sin(now / 2500.0).toFloat()), h * 0.3f,
                    glow, 0x9933CCFF.toInt(), 0, Shader.TileMode.CLAMP)
                c.drawRoundRect(rect, rad, rad, p)
                reset(); p.shader = RadialGradient(w * (0.75f - 0.15f * sin(now / 3100.0).toFloat()), h * 0.8f,
                    glow, 0x99CC66FF.toInt(), 0, Shader.TileMode.CLAMP)
                c.drawRoundRect(rect, rad, rad, p)
                animate = true
            }
            "prime" -> { // dark fill + corner glow + rotating accent-colored border
                reset(); p.color = 0xFF14110A.toInt(); c.drawRoundRect(rect, rad, rad, p)
                reset(); p.shader = RadialGradient(w * 0.85f, h * 0.2f, maxOf(w, h) * 0.7f,
                    0x44FFC94D, 0, Shader.TileMode.CLAMP)
                c.drawRoundRect(rect, rad, rad, p)
                val cx = w / 2f; val cy = h / 2f
                val sweep = SweepGradient(cx, cy, intArrayOf(0xFFFFD45A.toInt(), accent, 0xFFFFFFFF.toInt(), 0xFFC98A2B.toInt(), 0xFFFFD45A.toInt()), null)
                // At now/8 degrees the border turns fully every 2880 ms.
                val mt = Matrix(); mt.setRotate((now / 8f) % 360f, cx, cy); sweep.setLocalMatrix(mt)
                reset(); p.style = Paint.Style.STROKE; p.strokeWidth = 2.5f * u; p.shader = sweep
                rect.set(u, u, w - u, h - u); c.drawRoundRect(rect, rad, rad, p)
                animate = true
            }
            "neon" -> { // multi-layer flickering neon glow in #44CCFF
                reset(); p.color = 0xFF0A0F1A.toInt(); c.drawRoundRect(rect, rad, rad, p)
                // Varies between 0 and 1 with a period of about 2 s (320·2π ms).
                val flick = 0.5f + 0.5f * sin(now / 320.0).toFloat()
                val neon = 0x44CCFF
                // Alpha swings 50–120 here and 90–190 on the next layer; shifting it into the top
                // byte joins it with the RGB to form a colour.
                strokeRound(c, w, h, 3f * u, 6f * u, (((50 + 70 * flick).toInt()) shl 24) or neon)
                strokeRound(c, w, h, 2f * u, 3.5f * u, (((90 + 100 * flick).toInt()) shl 24) or neon)
                strokeRound(c, w, h, u, 2f * u, 0xFF44CCFF.toInt())
                animate = true
            }
            "horror", "noir", "anime" ->
                animate = LoungeSets.bubble(c, style, rect, rad, w, h, u, now, p)
            "flow" -> { // bright accent↔violet gradient scrolling on a loop
                reset()
                p.shader = mirror(w, intArrayOf(accent, 0xFFA24DF2.toInt(), 0xFF3CC8FF.toInt(), accent), now, 6000f)
                c.drawRoundRect(rect, rad, rad, p)
                animate = true
            }
            "glitch" -> { // dark slab + scanline sweep + green edge
                reset(); p.color = 0xFF031510.toInt(); c.drawRoundRect(rect, rad, rad, p)
                // The line moves from top to bottom every 2400 ms; at now = 1200 it sits at h/2.
                val y = (now % 2400f) / 2400f * h
                reset(); p.color = 0x8800FF88.toInt()
                c.drawRect(0f, y, w, y + 2f * u, p)
                strokeRound(c, w, h, 0.5f * u, u, 0xFF00FF88.toInt())
                animate = true
            }
            "glass" -> { // frosted look rendered as a flat translucent pill
                reset(); p.color = 0x33FFFFFF; c.drawRoundRect(rect, rad, rad, p)
                strokeRound(c, w, h, 0.5f * u, u, 0x66FFFFFF)
            }
            "comic" -> { // flat ink offset + thick ink border
                // The shadow is shifted right and down by `off`, and the face is shrunk by `off`,
                // so both fit inside the bounds even without a clip.
                val off = 3f * u; val r2 = rad * 0.9f
                reset(); p.color = 0xFF111111.toInt()
                rect.set(off, off, w, h); c.drawRoundRect(rect, r2, r2, p)
                reset(); p.color = 0xFFFFFFFF.toInt()
                rect.set(0f, 0f, w - off, h - off); c.drawRoundRect(rect, r2, r2, p)
                reset(); p.style = Paint.Style.STROKE; p.strokeWidth = 2.5f * u; p.color = 0xFF111111.toInt()
                rect.set(u, u, w - off - u, h - off - u); c.drawRoundRect(rect, r2, r2, p)
            }
            "foil" -> { // holographic gradient scrolling
                reset()
                p.shader = mirror(w, intArrayOf(0xFF8A6A1F.toInt(), 0xFFFFD45A.toInt(), 0xFF8A6A1F.toInt(), 0xFFFFE99A.toInt(), 0xFF8A6A1F.toInt()), now, 4000f)
                c.drawRoundRect(rect, rad, rad, p)
                strokeRound(c, w, h, 0.5f * u, u, 0xFF8A6A1F.toInt())
                animate = true
            }
            else -> { // classic and unknown styles — flat dark bubble
                reset(); p.color = 0xFF1C1C21.toInt(); c.drawRoundRect(rect, rad, rad, p)
            }
        }

        // Drawn last so it lies over whatever the style painted. strokeRound sets its own rect, so
        // earlier changes to rect do not affect it.
        if (mention) strokeRound(c, w, h, u, 2f * u, 0xFFC1121F.toInt()) // @mention border
        c.restore()
        // Removing the pending tick first keeps at most one queued, and each draw moves the next
        // redraw 40 ms past itself.
        if (animate) { // redraw about every 40 ms (~25fps) while animated
            unscheduleSelf(tick)
            scheduleSelf(tick, android.os.SystemClock.uptimeMillis() + 40)
        }
    }

    /**
     * Alpha and colour filters are ignored, and opacity is reported as translucent because several
     * styles paint partly transparent fills.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
