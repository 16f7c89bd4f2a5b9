/*
 * Draws one of five animated promo scenes onto an Android Canvas, chosen by name, from the view
 * size w and h, a time value t and a scale factor d that multiplies fixed pixel sizes. Every scene
 * shares OfferPaint's paints, path and rect, so a scene that sets a shader, dash effect or text
 * alignment clears or restores it before the next draw relies on it. Motion comes from
 * OfferPaint.loop phases or from sin of t, so calling draw again with a later t moves each scene
 * forward.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

object OfferScenesB {

    /**
     * Sends the scene name to its painter; any name that is not one of the four listed, including
     * an empty one, draws the boarding pass.
     */
    fun draw(scene: String, cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        when (scene) {
            "wheel" -> wheel(cv, w, h, t, d)
            "scratch" -> scratch(cv, w, h, t, d)
            "sixer" -> sixer(cv, w, h, t, d)
            "news" -> news(cv, w, h, t, d)
            else -> boarding(cv, w, h, t, d)
        }
    }

    // ── Spinning wheel: ease-out deceleration, price segments. ──
    private fun wheel(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val cycle = 7f
        val phase = p.loop(t, cycle)
        // The spin finishes early and then holds still: with a 7-unit cycle, spin reaches 1 once
        // phase reaches 5/7, and stays at 1 for the rest of the cycle.
        val spin = min(1f, phase * (cycle / 5f))
        // Cubic ease-out starts fast and slows to a stop, e.g. spin 0.5 gives 1 - 0.125 = 0.875,
        // so the wheel has already turned 0.875 * 1440 = 1260 degrees.
        val eased = 1f - (1f - spin).toDouble().pow(3.0).toFloat() // ease-out cubic
        // 1440 degrees is four whole turns, so at rest the wheel is back where it started, with
        // segment 0 ("299") centred under the pointer at the top.
        val angle = eased * 1440f
        val r = min(w, h) * 0.40f
        val cols = intArrayOf(0xFFC1121F.toInt(), 0xFFF7D774.toInt(), 0xFF7A0D14.toInt(), 0xFFE9B23A.toInt())
        val texts = arrayOf("299", "379", "349", "329", "399", "359", "339", "369")
        val cx = w / 2f
        val cy = h * 0.55f

        // glow
        p.glow(cv, cx, cy, r * 1.4f, 0xFFFFC840.toInt(), 0.25f)

        // Only the segments and labels are rotated; the matching restore comes before the hub and
        // pointer so those stay fixed.
        cv.save(); cv.rotate(angle, cx, cy)
        // segments
        p.rect.set(cx - r, cy - r, cx + r, cy + r)
        val segSweep = 360f / 8
        for (i in 0 until 8) {
            // Each 45-degree slice is centred on -90 + i*45 degrees, so slice 0 spans -112.5 to
            // -67.5, which puts its centre at the top. The four colours repeat twice around the
            // wheel.
            cv.drawArc(p.rect, -90f - segSweep / 2 + i * segSweep, segSweep, true,
                p.color(cols[i % 4]))
        }
        // labels
        for (i in 0 until 8) {
            // Converts the slice centre from degrees to radians for cos and sin; the label sits at
            // 70% of the radius.
            val a = (-90f + i * segSweep) * 0.017453292f
            val lx = cx + cos(a) * r * 0.7f
            val ly = cy + sin(a) * r * 0.7f
            cv.save()
            // Turns each label by its slice angle about its own anchor, so every price faces out
            // from the hub.
            cv.rotate(i * segSweep, lx, ly)
            // Odd slices use dark text and even slices white (-1), which alternates together with
            // the repeating colours.
            p.label(cv, texts[i], lx, ly + r * 0.06f, r * 0.17f, if (i % 2 == 1) 0xFF2A1205.toInt() else -1, p.COND)
            cv.restore()
        }
        cv.restore()

        // hub
        p.stroke.color = 0xFFD4A640.toInt(); p.stroke.strokeWidth = 6f * d; p.stroke.pathEffect = null
        cv.drawCircle(cx, cy, r, p.stroke)
        p.fill.shader = RadialGradient(cx - r * 0.05f, cy - r * 0.05f, r * 0.2f, 0xFFFFF1C9.toInt(), 0xFFC9962C.toInt(), Shader.TileMode.CLAMP)
        // Full alpha is set on the shared fill paint so a translucent alpha from an earlier draw
        // does not fade the hub.
        p.fill.alpha = 255
        cv.drawCircle(cx, cy, r * 0.17f, p.fill)
        p.fill.shader = null

        // pointer
        p.path.reset()
        // The pointer's base sits 10*d above the rim and its tip 0.12r inside it, so it overlaps
        // the slice at the top.
        p.path.moveTo(cx - r * 0.1f, cy - r - 10f * d)
        p.path.lineTo(cx + r * 0.1f, cy - r - 10f * d)
        p.path.lineTo(cx, cy - r + r * 0.12f)
        p.path.close()
        cv.drawPath(p.path, p.color(-1))

        p.label(cv, "SPIN FOR YOUR PRICE", cx, h * 0.10f, h * 0.085f, 0xFFFFD66B.toInt(), p.COND, 0.10f)
    }

    // ── Lucky scratch card: card + diagonal shine sweep + sparkles. ──
    private fun scratch(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val cx = w / 2f
        p.label(cv, "LUCKY CARD", cx, h * 0.20f, h * 0.13f, 0xFFFFD66B.toInt(), p.COND, 0.12f)

        val cardW = w * 0.62f; val cardH = h * 0.52f
        val cx0 = cx - cardW / 2; val cy0 = h * 0.32f
        // The card rocks up to ±3 degrees about its own centre. Everything up to the restore after
        // the "?  ?  ?" label rocks with it.
        cv.save(); cv.rotate(sin(t * 1.4f) * 3f, cx, cy0 + cardH / 2)
        p.rect.set(cx0, cy0, cx0 + cardW, cy0 + cardH)
        p.fill.shader = LinearGradient(cx0, cy0, cx0 + cardW, cy0 + cardH,
            intArrayOf(0xFFF7D774.toInt(), 0xFFC9962C.toInt(), 0xFFF7D774.toInt()), null, Shader.TileMode.CLAMP)
        p.fill.alpha = 255
        cv.drawRoundRect(p.rect, 14f * d, 14f * d, p.fill); p.fill.shader = null
        // rect is now reused as the silver panel inset 12*d, and the clip below uses this inner
        // rect, not the outer card.
        p.rect.set(cx0 + 12f * d, cy0 + 12f * d, cx0 + cardW - 12f * d, cy0 + cardH - 12f * d)
        cv.drawRoundRect(p.rect, 8f * d, 8f * d, p.color(0xFFB4B4BC.toInt()))

        // shine sweep diagonal
        val shinePos = (p.loop(t, 2.6f) * 1.6f) - 0.3f
        cv.save(); cv.clipRect(p.rect)
        p.path.reset()
        val sx = cx0 + shinePos * cardW
        p.path.moveTo(sx, cy0); p.path.lineTo(sx + cardW * 0.15f, cy0)
        p.path.lineTo(sx + cardW * 0.05f, cy0 + cardH); p.path.lineTo(sx - cardW * 0.1f, cy0 + cardH)
        p.path.close()
        cv.drawPath(p.path, p.color(-1, 0.45f))
        cv.restore()

        p.label(cv, "?  ?  ?", cx, cy0 + cardH * 0.6f, cardH * 0.3f, 0xFF3A3A44.toInt(), p.COND, 0.10f)
        cv.restore()

        // sparkles
        for (i in 0 until 5) {
            // Sparkles sit at 12%, 31%, 50%, 69% and 88% of the width, alternating between 90% and
            // 28% of the height.
            val sxx = w * (0.12f + i * 0.19f); val syy = h * (0.9f - (i % 2) * 0.62f)
            // Alpha pulses between 0.3 and 1.0; adding i offsets each sparkle's pulse.
            val al = 0.3f + abs(sin(t * 2f + i)) * 0.7f
            p.star4(cv, sxx, syy, 5f * d, 0xFFFFD66B.toInt(), al)
        }
    }

    // ── Boarding pass: free->premium upgrade progress. ──
    private fun boarding(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val BAND = 0xFFFFD9A0.toInt()
        p.vgrad(cv, 0f, 0f, w, h, BAND, 0xFFF08A4B.toInt())
        // sun + arc route
        p.glow(cv, w * 0.75f, h * 0.30f, h * 0.35f, 0xFFFFF1C9.toInt(), 0.8f)
        cv.drawCircle(w * 0.75f, h * 0.30f, h * 0.14f, p.color(0xFFFFF1C9.toInt()))
        p.stroke.color = 0x992A1205.toInt(); p.stroke.strokeWidth = 2f * d
        // A new dash pattern is built for the route and removed right after drawing, so later
        // strokes on the shared paint stay solid.
        p.stroke.pathEffect = DashPathEffect(floatArrayOf(6f * d, 6f * d), 0f)
        p.path.reset()
        p.path.moveTo(w * 0.05f, h * 0.85f)
        p.path.quadTo(w * 0.50f, h * 0.15f, w * 0.95f, h * 0.55f)
        cv.drawPath(p.path, p.stroke)
        p.stroke.pathEffect = null
        // plane
        val prog = p.loop(t, 6f)
        // The plane crosses from 60*d left of the view to 60*d past its right edge. Its shape
        // spans about -42*d to +45*d around px2 at s = 1.4*d, so it enters and leaves fully
        // off-screen.
        val px2 = -60f * d + (w + 120f * d) * prog
        // It climbs 35% of the height over one 6-unit loop while the path is tilted 12 degrees
        // nose-up.
        val py2 = h * 0.60f - prog * (h * 0.35f)
        val s = 1.4f * d
        cv.save(); cv.rotate(-12f, px2, py2)
        p.path.reset()
        p.path.moveTo(px2 - 30f * s, py2)
        p.path.lineTo(px2 - 10f * s, py2 - 2f * s)
        p.path.lineTo(px2 + 4f * s, py2 - 14f * s)
        p.path.lineTo(px2 + 10f * s, py2 - 14f * s)
        p.path.lineTo(px2 + 2f * s, py2 - 2f * s)
        p.path.lineTo(px2 + 22f * s, py2 - 3f * s)
        p.path.lineTo(px2 + 28f * s, py2 - 9f * s)
        p.path.lineTo(px2 + 32f * s, py2 - 9f * s)
        p.path.lineTo(px2 + 28f * s, py2)
        p.path.lineTo(px2 + 32f * s, py2 + 9f * s)
        p.path.lineTo(px2 + 28f * s, py2 + 9f * s)
        p.path.lineTo(px2 + 22f * s, py2 + 3f * s)
        p.path.lineTo(px2 + 2f * s, py2 + 2f * s)
        p.path.lineTo(px2 + 10f * s, py2 + 14f * s)
        p.path.lineTo(px2 + 4f * s, py2 + 14f * s)
        p.path.lineTo(px2 - 10f * s, py2 + 2f * s)
        p.path.close()
        cv.drawPath(p.path, p.color(0xFF2A1205.toInt())); cv.restore()

        // label draws with the shared text paint, so its alignment is switched for left-anchored
        // words and put back to CENTER, the default every other label call here assumes.
        p.text.textAlign = Paint.Align.LEFT
        p.label(cv, "SUMMER", 20f * d, h * 0.26f, h * 0.17f, 0xFF2A1205.toInt(), p.COND, 0.04f)
        p.label(cv, "ESCAPE", 20f * d, h * 0.42f, h * 0.17f, 0xFF2A1205.toInt(), p.COND, 0.04f)
        p.text.textAlign = Paint.Align.CENTER
        // progressive bar
        val barY = h * 0.74f
        p.rect.set(16f * d, barY, w - 16f * d, h - 8f * d)
        cv.drawRoundRect(p.rect, 12f * d, 12f * d, p.color(0xFFFFFAF0.toInt())) // track
        p.text.textAlign = Paint.Align.LEFT
        // The two end labels are sized from the bar height (42% of it), so they scale with the
        // bar.
        p.label(cv, "FREE", 30f * d, h - 22f * d, (h - barY) * 0.42f, 0xFF2A1205.toInt(), p.COND)
        p.text.textAlign = Paint.Align.RIGHT
        p.label(cv, "PREMIUM", w - 30f * d, h - 22f * d, (h - barY) * 0.42f, 0xFFC1121F.toInt(), p.COND)
        p.text.textAlign = Paint.Align.CENTER
        p.label(cv, "VY299  →", w / 2f, h - 24f * d, (h - barY) * 0.26f, 0xFF8A7A6A.toInt(), p.MONO)
    }

    // ── Cricket sixer: floodlights, striped ground, spinning ball. ──
    private fun sixer(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        // floodlight beams
        fun beam(x: Float, ang: Float) {
            cv.save(); cv.rotate(ang, x, 0f)
            p.path.reset()
            p.path.moveTo(x - 0.03f * w, 0f); p.path.lineTo(x + 0.03f * w, 0f)
            p.path.lineTo(x + 0.16f * w, h * 0.95f); p.path.lineTo(x - 0.16f * w, h * 0.95f)
            p.path.close()
            p.fill.shader = LinearGradient(0f, 0f, 0f, h * 0.95f, 0x73FFF0C8, 0x00FFF0C8, Shader.TileMode.CLAMP)
            p.fill.alpha = 255
            cv.drawPath(p.path, p.fill); p.fill.shader = null
            cv.restore()
        }
        // The two beams use opposite angles of the same sine, so they swing mirror-wise by up to 8
        // degrees.
        beam(w * 0.2f, sin(t * 1.5f) * 8f); beam(w * 0.8f, -sin(t * 1.5f) * 8f)
        // floodlight heads
        fun stumps(sx: Float) {
            // Despite its name, this draws a floodlight head: a glow plus a bar 14% of the width
            // wide at the top edge.
            p.glow(cv, sx, h * 0.03f, w * 0.12f, 0xFFFFF6DC.toInt(), 0.8f)
            p.rect.set(sx - w * 0.07f, 0f, sx + w * 0.07f, h * 0.05f)
            cv.drawRoundRect(p.rect, 3f * d, 3f * d, p.color(0xFFFFF6DC.toInt()))
        }
        stumps(w * 0.2f); stumps(w * 0.8f)
        // ground
        val gY = h * 0.74f
        p.path.reset()
        p.path.moveTo(w * 0.18f, gY); p.path.lineTo(w * 0.82f, gY)
        p.path.lineTo(w, h); p.path.lineTo(0f, h); p.path.close()
        // Stripes are drawn as full rectangles and clipped to the trapezoid, which is narrower at
        // the top, so the stripe edges follow its slanted sides.
        cv.save(); cv.clipPath(p.path)
        val strip = w / 10f
        var i = 0; var x = 0f
        // The loop tiles stripes w/10 wide from x = 0 until it passes w, alternating two greens by
        // stripe index.
        while (x < w) {
            cv.drawRect(x, gY, x + strip, h, p.color(if (i % 2 == 0) 0xFF1C3A14.toInt() else 0xFF234A19.toInt()))
            i++; x += strip
        }
        cv.restore()
        // ball
        val bxo = w / 2f
        // The ball bobs ±6*d around 42% of the height.
        val byo = h * 0.42f + sin(t * 2.2f) * 6f * d
        val br = h * 0.15f
        p.glow(cv, bxo, byo, br * 1.8f, 0xFFE63946.toInt(), 0.45f)
        p.fill.shader = RadialGradient(bxo - br * 0.3f, byo - br * 0.3f, br * 1.3f, 0xFFFF5A5F.toInt(), 0xFF6A0810.toInt(), Shader.TileMode.CLAMP)
        p.fill.alpha = 255
        cv.drawCircle(bxo, byo, br, p.fill); p.fill.shader = null
        // Only the two dashed seam lines spin, at 220 degrees per unit of t. The % 360 keeps the
        // angle small as t grows.
        cv.save(); cv.rotate((t * 220f) % 360f, bxo, byo)
        p.stroke.color = 0xFFFFF1C9.toInt(); p.stroke.strokeWidth = 1.6f * d
        p.stroke.pathEffect = DashPathEffect(floatArrayOf(3f * d, 3f * d), 0f)
        cv.drawLine(bxo - br * 0.12f, byo - br * 0.95f, bxo - br * 0.12f, byo + br * 0.95f, p.stroke)
        cv.drawLine(bxo + br * 0.12f, byo - br * 0.95f, bxo + br * 0.12f, byo + br * 0.95f, p.stroke)
        p.stroke.pathEffect = null
        cv.restore()
    }

    // ── NEWS ticker: boards plus the looping multi-deal ticker. ──
    private fun news(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val NEWS_BOARD = 0xFFC1121F.toInt()
        val NEWS_INK = 0xFF141010.toInt()
        // top breaking banner
        cv.drawRect(0f, 0f, w, h * 0.20f, p.color(NEWS_BOARD))
        p.text.textAlign = Paint.Align.LEFT
        p.label(cv, "BREAKING", 18f * d, h * 0.20f * 0.78f, h * 0.20f * 0.55f, -1, p.COND, 0.06f)
        // The text size is set by hand so measureText gives the width of "BREAKING", which is used
        // to place the blinking dot and "LIVE" after it.
        p.text.textSize = h * 0.20f * 0.55f
        val bw = p.text.measureText("BREAKING")
        // The dot is fully shown for the first half of each 1-unit loop and fully hidden for the
        // second half.
        val blink = if (p.loop(t, 1.0f) < 0.5f) 1f else 0f
        cv.drawCircle(18f * d + bw + 16f * d, h * 0.20f * 0.6f, 4f * d, p.color(-1, blink))
        p.label(cv, "LIVE", 18f * d + bw + 26f * d, h * 0.20f * 0.68f, h * 0.20f * 0.28f, -1, p.COND, 0.1f)
        p.text.textAlign = Paint.Align.CENTER
        // masthead
        val y0 = h * 0.20f; val body0 = y0 + h * 0.14f
        cv.drawRect(18f * d, body0, w - 18f * d, body0 + 2f * d, p.color(NEWS_INK))
        p.text.textAlign = Paint.Align.LEFT
        p.label(cv, "THE JALROZA TIMES", 18f * d, y0 + h * 0.11f, h * 0.06f, NEWS_INK, p.SERIF, 0.08f)
        p.text.textAlign = Paint.Align.RIGHT
        p.label(cv, "FLASH SALE EDITION", w - 18f * d, y0 + h * 0.11f, h * 0.05f, NEWS_INK, p.COND, 0.08f)
        p.text.textAlign = Paint.Align.CENTER
        p.label(cv, "PRICES CRASH", w / 2f, y0 + h * 0.36f, h * 0.17f, NEWS_INK, p.SERIF)
        p.label(cv, "Premium falls below a plate of biryani", w / 2f, y0 + h * 0.46f, h * 0.055f, 0xFF5A4E42.toInt(), p.SERIF)
        // looping multi-deal ticker
        val ty = h * 0.80f
        cv.drawRect(0f, ty, w, h, p.color(NEWS_INK))
        val msg = "PREMIUM DEAL  ·  4K STREAMING  ·  NO ADS  ·  VOD REQUESTS  ·  "
        p.text.textSize = (h - ty) * 0.45f
        p.text.typeface = p.COND
        p.text.letterSpacing = 0.04f
        // The size, typeface and spacing match the ticker label, so mw is the width of one copy.
        val mw = p.text.measureText(msg)
        // One ticker copy scrolls left by its own width mw per 9-unit loop, so when the phase
        // wraps, the next copy is exactly where the first began and the loop shows no jump.
        val sp = p.loop(t, 9f)
        var xx = -sp * mw
        // Copies are tiled from the scrolled start until the row passes w. Each copy is centred at
        // xx + mw/2 because the text is centre-aligned.
        while (xx < w) {
            p.label(cv, msg, xx + mw / 2f, ty + (h - ty) * 0.68f, (h - ty) * 0.45f, 0xFFF3EAD8.toInt(), p.COND, 0.04f)
            xx += mw
        }
        // The NEWS box is drawn after the ticker so it covers the left 20% and the text appears to
        // slide out from under it.
        cv.drawRect(0f, ty, w * 0.2f, h, p.color(NEWS_BOARD))
        p.label(cv, "NEWS", w * 0.1f, ty + (h - ty) * 0.7f, (h - ty) * 0.55f, -1, p.COND)
    }
}
