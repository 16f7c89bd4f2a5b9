package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

/**
 * Canvas drawing primitives used by the celebration effects.
 *
 * A few shared [Paint] / [Path] / [RectF] objects are reused to avoid
 * per-frame allocations; [Canvas] is passed as the first argument to every
 * draw call.
 *
 * Shared reusable objects:
 *   fill      – [Paint.Style.FILL], ANTI_ALIAS
 *   stroke    – [Paint.Style.STROKE], ANTI_ALIAS
 *   text      – ANTI_ALIAS, TextAlign.CENTER
 *   path      – reusable [Path] for polygons / bezier shapes
 *   rect      – reusable [RectF]
 *   COND      – condensed sans-serif bold
 *   SERIF     – default serif bold
 *   MONO      – monospace bold
 *   SCRIPT    – cursive bold
 */
object OfferPaint {

    /**
     * These objects are shared and mutated by every call, so a Paint returned here is only valid
     * until the next draw call.
     */
    val fill   = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    val text   = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }
    val path   = Path()
    val rect   = RectF()

    // Bold typefaces used for labels
    val COND:   Typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    val SERIF:  Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    val MONO:   Typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    val SCRIPT: Typeface = Typeface.create("cursive", Typeface.BOLD)

    // ── color(c, alpha) ──────────────────────────────────────────────────────

    /**
     * Returns [Paint] with [c] and [alpha] applied.  Call immediately
     * before drawing — the returned paint is the internal [fill] instance, not
     * a copy.
     *
     * @param c      0xAARRGGBB colour integer (alpha in the top byte is
     *               overridden by [alpha])
     * @param alpha  0‥1 alpha override
     */
    fun color(c: Int, alpha: Float = 1f): Paint {
        // Any shader left on fill would be painted instead of the solid colour.
        fill.shader = null
        fill.color = c
        // Setting color also overwrites alpha with the top byte of c, so the override must come
        // after it. For example, alpha 0.5 gives 127.
        fill.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return fill
    }

    // ── glow(cv, x, y, r, c, a) ──────────────────────────────────────────────

    /**
     * Radial-gradient glow: [c] at opacity [a] at [x]/[y] fading to
     * transparent at radius [r].
     *
     * @param a  peak opacity 0‥1  (default 0.6)
     */
    fun glow(cv: Canvas, x: Float, y: Float, r: Float, c: Int, a: Float = 0.6f) {
        val rgb = c and 0x00FFFFFF
        // The centre takes the rgb of c with alpha a*255 in the top byte, and the edge takes the
        // same rgb with alpha 0. The glow fades without a hue shift; a = 0.6 gives 0x99.
        fill.shader = RadialGradient(
            x, y, r,
            rgb or ((a * 255f).toInt() shl 24),
            rgb,
            Shader.TileMode.CLAMP
        )
        // A previous color() call may have left a lower alpha on fill, which would scale the whole
        // gradient.
        fill.alpha = 255
        cv.drawCircle(x, y, r, fill)
        fill.shader = null
    }

    // ── vgrad(cv, l, t, r, b, top, bot) ──────────────────────────────────────

    /**
     * Vertical linear gradient fill of the rect ([l],[t],[r],[b]) from [top]
     * (top edge) to [bot] (bottom edge).
     */
    fun vgrad(cv: Canvas, l: Float, t: Float, r: Float, b: Float, top: Int, bot: Int) {
        // Both x coordinates are 0, so the gradient varies only along y and the rect's horizontal
        // position does not matter.
        fill.shader = LinearGradient(
            0f, t, 0f, b,
            top, bot,
            Shader.TileMode.CLAMP
        )
        fill.alpha = 255
        cv.drawRect(l, t, r, b, fill)
        fill.shader = null
    }

    // ── label(cv, s, x, y, size, c, font, spacing, alpha) ────────────────────

    /**
     * Draws filled text horizontally centred on [x] with its baseline at [y].
     *
     * @param s         text string
     * @param x         centre x
     * @param y         baseline y
     * @param size      font size px
     * @param c         fill colour
     * @param font      [Typeface] (use [COND] / [SERIF] / [MONO] / [SCRIPT])
     * @param spacing   letter-spacing in ems (0 = default)
     * @param alpha     opacity 0‥1
     */
    fun label(
        cv: Canvas, s: String, x: Float, y: Float,
        size: Float, c: Int, font: Typeface,
        spacing: Float = 0f, alpha: Float = 1f
    ) {
        // outline() switches text to STROKE, so the fill style is set explicitly here.
        text.style = Paint.Style.FILL
        text.textSize = size
        text.color = c
        text.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        text.typeface = font
        text.letterSpacing = spacing
        cv.drawText(s, x, y, text)
    }

    // ── outline(cv, s, x, y, size, c, font, width, spacing, alpha) ───────────

    /**
     * Draws stroked text horizontally centred on [x] with its baseline at [y].
     *
     * @param width  outline stroke width px
     */
    fun outline(
        cv: Canvas, s: String, x: Float, y: Float,
        size: Float, c: Int, font: Typeface,
        width: Float, spacing: Float = 0f, alpha: Float = 1f
    ) {
        text.style = Paint.Style.STROKE
        text.strokeWidth = width
        text.textSize = size
        text.color = c
        text.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        text.typeface = font
        text.letterSpacing = spacing
        cv.drawText(s, x, y, text)
        // restore default style for subsequent fill calls
        text.style = Paint.Style.FILL
    }

    // ── star4(cv, x, y, r, c, a) ─────────────────────────────────────────────

    /**
     * Four-pointed star centred on ([x],[y]) with outer radius [r].
     */
    fun star4(cv: Canvas, x: Float, y: Float, r: Float, c: Int, a: Float) {
        path.reset()
        path.moveTo(x, y - r)
        // The inner vertices sit at a quarter of r, which gives the star its thin points.
        path.lineTo(x + r * .25f, y - r * .25f)
        path.lineTo(x + r, y)
        path.lineTo(x + r * .25f, y + r * .25f)
        path.lineTo(x, y + r)
        path.lineTo(x - r * .25f, y + r * .25f)
        path.lineTo(x - r, y)
        path.lineTo(x - r * .25f, y - r * .25f)
        path.close()
        color(c, a)
        cv.drawPath(path, fill)
    }

    // ── burst(cv, x, y, maxR, phase, c, d) ───────────────────────────────────

    /**
     * Radiating burst of 12 dots expanding outward from ([x],[y]).
     *
     * @param maxR     scatter radius at phase=1
     * @param phase    progress 0‥1
     * @param c        dot colour
     * @param d        overall scale
     */
    fun burst(cv: Canvas, x: Float, y: Float, maxR: Float, phase: Float, c: Int, d: Float) {
        val n = 12
        // Dots are fully opaque at phase 0 and transparent at phase 1; phases past 1 clamp to 0
        // inside color().
        val alpha = 1f - phase
        for (i in 0 until n) {
            val ang  = (i.toFloat() / n) * Math.PI.toFloat() * 2f
            val dist = maxR * phase
            // Each color() call reconfigures the shared fill just before this draw consumes it.
            cv.drawCircle(
                x + cos(ang) * dist,
                y + sin(ang) * dist,
                2.6f * d,
                color(c, alpha)
            )
            cv.drawCircle(
                x + cos(ang) * dist * .6f,
                y + sin(ang) * dist * .6f,
                1.6f * d,
                color(c, alpha * .7f)
            )
        }
    }

    // ── confetti(cv, w, h, t, d, colors) ─────────────────────────────────────

    /**
     * Full-screen confetti: 14 rotating rectangular pieces falling from the
     * top.
     *
     * @param w       canvas width
     * @param h       canvas height
     * @param t       time
     * @param d       scale factor
     * @param colors  palette to cycle through
     */
    fun confetti(
        cv: Canvas, w: Float, h: Float, t: Float, d: Float,
        colors: IntArray
    ) {
        for (i in 0 until 14) {
            // Durations cycle 3, 3.5, 4, 4.5, and together with the i*.37 offset this keeps the
            // pieces out of step.
            val dur = 3f + (i % 4) * .5f
            val u   = loop(t, dur, i * .37f)
            // This spreads the x positions across the width; i = 3 gives (0.411 + 0.05) * w =
            // 0.461w.
            val x0  = ((i * .137f + .05f) % 1f) * w
            // As u runs from 0 to 1, y goes from 10d above the top to 10d below the bottom, so
            // each piece enters and leaves fully off-screen.
            val y   = -10f * d + u * (h + 20f * d)
            cv.save()
            // The rotation pivots on the piece's own centre, so pieces spin in place while
            // falling.
            cv.rotate(u * 360f + i * 40f, x0, y)
            // Pieces fade out over the last 15% of their fall; u = 0.925 gives alpha 0.5.
            val alpha = if (u > 0.85f) (1f - u) / .15f else 1f
            // An empty colors array makes i % colors.size throw ArithmeticException.
            cv.drawRect(x0 - 4f * d, y - 2f * d, x0 + 4f * d, y + 2f * d, color(colors[i % colors.size], alpha))
            cv.restore()
        }
    }

    // ── bat(cv, x, y, s, flap, c) ────────────────────────────────────────────

    /**
     * Bat silhouette anchored at ([x],[y]), scaled by [s].
     *
     * @param flap  oscillation value ([−1, 1]); f = 0.5 + flap * 0.5
     */
    fun bat(cv: Canvas, x: Float, y: Float, s: Float, flap: Float, c: Int) {
        path.reset()
        // This maps flap -1‥1 to 0‥1; at flap = -1 the wing tips flatten to the level of y.
        val f = 0.5f + flap * 0.5f
        // Starting point
        path.moveTo(x, y)
        // Left wing upper edge
        path.quadTo(x - 6f * s, y - 9f * s * f,   x - 20f * s, y - 4f * s * f)
        // Left wingtip
        path.quadTo(x - 14f * s, y + 1f * s,       x - 10f * s, y + 6f * s)
        // Left body
        path.quadTo(x - 6f * s,  y + 2f * s,       x,           y + 8f * s)
        // Right body
        path.quadTo(x + 6f * s,  y + 2f * s,       x + 10f * s, y + 6f * s)
        // Right wingtip
        path.quadTo(x + 14f * s, y + 1f * s,       x + 20f * s, y - 4f * s * f)
        // Right wing upper edge back to start
        path.quadTo(x + 6f * s,  y - 9f * s * f,  x,           y)
        path.close()
        color(c)
        cv.drawPath(path, fill)
    }

    // ── loop(t, period, offset) ──────────────────────────────────────────────

    /**
     * Wraps [t] into a looping 0‥1 progress over a cycle of [period],
     * shifted by [offset].
     *
     * Returns the 0‥1 progress fraction.
     */
    fun loop(t: Float, period: Float, offset: Float = 0f): Float {
        // Kotlin's % keeps the sign of the dividend, so a negative t + offset gives a negative u;
        // adding 1 maps it back into 0‥1. For example, t = -0.5, period = 2 gives -0.25, returned
        // as 0.75. A zero period yields NaN.
        val u = ((t + offset) % period) / period
        return if (u < 0f) u + 1f else u
    }
}
