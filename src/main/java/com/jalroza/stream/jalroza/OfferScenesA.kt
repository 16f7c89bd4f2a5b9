/*
 * Draws animated seasonal offer scenes onto an Android Canvas, chosen by a scene key, from a
 * width, a height, an animation time t and a size scale d. Every scene draws through the shared
 * OfferPaint object: its glow, label, outline, loop, bat, burst, confetti and star4 helpers, and
 * its reusable path, rect, fill and stroke. Because these objects are shared, each shape resets
 * path before it is built, and fill.shader is cleared after a gradient so later fills are not
 * tinted. Motion comes from sine terms of t and from OfferPaint.loop phases, so redrawing with a
 * growing t animates the scene.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.sin

// ═════════════════════════════════════════════════════ SCENES ═════

object OfferScenesA {

    /**
     * Any key other than the four listed, including an unknown or misspelled one, falls through to
     * the Eid scene.
     */
    fun draw(scene: String, cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        when (scene) {
            "ramadan" -> ramadan(cv, w, h, t, d)
            "blackout" -> blackout(cv, w, h, t, d)
            "midnight" -> midnight(cv, w, h, t, d)
            "haunted" -> haunted(cv, w, h, t, d)
            else -> eidi(cv, w, h, t, d)
        }
    }

    // ───────────────────────────── HALLOWEEN ──────────────────────

    private fun haunted(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val path = p.path
        // The moon sits at (0.72w, 0.32h) with radius 0.15h, and its glow reaches 2.2 times that
        // radius; with h = 500 the disc is 75 and the glow 165.
        p.glow(cv, w * 0.72f, h * 0.32f, h * 0.15f * 2.2f, 0xFFFFF0C8.toInt(), 0.35f)
        cv.drawCircle(w * 0.72f, h * 0.32f, h * 0.15f, p.color(0xFFF6E7C1.toInt()))
        // Two darker craters are placed at fractions of the moon radius from its center and drawn
        // after the disc so they sit on top of it.
        cv.drawCircle(
            w * 0.72f - h * 0.15f * 0.30f,
            h * 0.32f - h * 0.15f * 0.20f,
            h * 0.15f * 0.18f,
            p.color(0xFFE2CFA0.toInt(), 0.7f)
        )
        cv.drawCircle(
            w * 0.72f + h * 0.15f * 0.35f,
            h * 0.32f + h * 0.15f * 0.30f,
            h * 0.15f * 0.12f,
            p.color(0xFFE2CFA0.toInt(), 0.7f)
        )
        // Three bats each get their own loop period (6, 7.5 and 9) and offset (0, 2.1 and 4.2), so
        // they never cross in step.
        for (i in 0..2) {
            val f = i.toFloat()
            val lp = p.loop(t, 6f + 1.5f * f, 2.1f * f)
            // The horizontal span starts 40d left of the scene and is w + 80d wide, so each bat
            // enters and leaves 40d outside the edges; as the phase grows it also climbs by 0.25h.
            val bx = -40f * d + lp * (w + 80f * d)
            val by = h * (0.45f + 0.08f * f) - lp * (h * 0.25f)
            p.bat(cv, bx, by, d * (1.1f - 0.25f * f), sin(t * 14f + f), 0xFF000000.toInt())
        }
        val cx = w * 0.2f
        val cy = h * 0.7f
        val r = h * 0.17f
        // The pumpkin is an oval 2r wide and 1.6r tall, centered at (0.2w, 0.7h).
        p.rect.set(cx - r, cy - r * 0.8f, cx + r, cy + r * 0.8f)
        // The gradient center is raised by 0.1r and its radius is 1.1r; CLAMP fills anything
        // beyond that radius with the darker edge color.
        p.fill.shader = RadialGradient(
            cx,
            cy - r * 0.1f,
            r * 1.1f,
            0xFFFF9A2A.toInt(),
            0xFFC24E00.toInt(),
            Shader.TileMode.CLAMP
        )
        // fill is shared, so its alpha is forced to opaque before the gradient oval is drawn.
        p.fill.alpha = 255
        cv.drawOval(p.rect, p.fill)
        // The shader is cleared so later draws with p.fill do not inherit the pumpkin gradient.
        p.fill.shader = null
        cv.drawRect(cx - r * 0.08f, cy - r * 1.05f, cx + r * 0.08f, cy - r * 0.72f, p.color(0xFF3B6B1F.toInt()))
        val icut = 0xFFFFE27A.toInt()
        // The product of two sines at unrelated rates gives an irregular flicker; abs keeps it in
        // 0..1, so fl stays between 0.65 and 1.0, and 0.65 whenever either sine is zero.
        val fl = 0.65f + 0.35f * abs(sin(t * 7f) * sin(t * 3.3f))
        // The eyes are mirrored triangles at ±0.42r, each with its apex at -0.4r and a base 0.34r
        // wide at -0.1r.
        for (s in listOf(-0.42f, 0.42f)) {
            path.reset()
            path.moveTo(cx + r * s, cy - r * 0.4f)
            path.lineTo(cx + r * (s + 0.17f), cy - r * 0.1f)
            path.lineTo(cx + r * (s - 0.17f), cy - r * 0.1f)
            path.close()
            cv.drawPath(path, p.color(icut, fl))
        }
        path.reset()
        path.moveTo(cx - r * 0.5f, cy + r * 0.15f)
        // The mouth edge zigzags in six steps from -0.5r to +0.5r: odd steps drop to +0.32r and
        // even steps return to +0.15r, so step 6 ends at the right corner before the path closes
        // along the bottom at +0.45r.
        for (i in 1..6) {
            path.lineTo(
                cx - r * 0.5f + r * i / 6f,
                cy + r * if (i % 2 == 1) 0.32f else 0.15f
            )
        }
        path.lineTo(cx + r * 0.5f, cy + r * 0.45f)
        path.lineTo(cx - r * 0.5f, cy + r * 0.45f)
        path.close()
        cv.drawPath(path, p.color(icut, fl))
        // skyline silhouette
        path.reset()
        path.moveTo(0f, h)
        // Each hs value sets one rooftop: y = h − 0.14h(1 − hs) − 0.06h, so hs 0.2 peaks 0.172h
        // above the bottom and hs 0.6 peaks 0.116h above it; the ten points are spaced w/9 apart
        // from 0 to w.
        val hs = floatArrayOf(0.6f, 0.3f, 0.55f, 0.2f, 0.5f, 0.25f, 0.55f, 0.3f, 0.5f, 0.35f)
        for (i in 0..9) path.lineTo(w * i / 9f, h - h * 0.14f * (1f - hs[i]) - h * 0.06f)
        path.lineTo(w, h)
        path.close()
        cv.drawPath(path, p.color(0xFF050203.toInt()))
    }

    // ───────────────────────────── BLACK FRIDAY ───────────────────

    private fun blackout(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val path = p.path
        p.glow(cv, w / 2f, h * 0.6f, w * 0.55f, 0xFFC1121F.toInt(), 0.35f)
        val ph = p.loop(t, 3f)
        // Because && binds tighter than ||, the headline dims to 0.35 only while the phase is in
        // (0.18, 0.22) or (0.6, 0.62), and stays at 1 the rest of the cycle.
        val flicker = if (ph > 0.18f && ph < 0.22f || ph > 0.6f && ph < 0.62f) 0.35f else 1f
        // The tag swings at most 8 degrees either way.
        val swing = sin(t * 2.1f) * 8f
        val pivx = w / 2f
        val pivy = h * 0.34f
        // The outline is drawn with the full flicker, then the same text is drawn again through
        // label with the flicker scaled by 0.18.
        p.outline(cv, "BLACK FRIDAY", w / 2f, h * 0.26f, h * 0.17f, 0xFFFF3B4A.toInt(), p.COND, d * 2.2f, 0.06f, flicker)
        p.label(cv, "BLACK FRIDAY", w / 2f, h * 0.26f, h * 0.17f, 0xFFFF3B4A.toInt(), p.COND, 0.06f, flicker * 0.18f)
        // The rotation is about the string's top, so the string and the tag swing together until
        // the restore below.
        cv.save()
        cv.rotate(swing, pivx, pivy)
        cv.drawRect(pivx - d * 1f, pivy, pivx + d * 1f, pivy + h * 0.07f, p.color(0xFFD4A640.toInt()))
        // The tag is a pentagon 2cw wide: its point is at the top (pivx, ct), its shoulders sit
        // 0.4cw lower and its flat bottom is at 2.1cw.
        val cw = h * 0.16f
        val ct = pivy + h * 0.06f
        path.reset()
        path.moveTo(pivx, ct)
        path.lineTo(pivx + cw, ct + cw * 0.4f)
        path.lineTo(pivx + cw, ct + cw * 2.1f)
        path.lineTo(pivx - cw, ct + cw * 2.1f)
        path.lineTo(pivx - cw, ct + cw * 0.4f)
        path.close()
        p.fill.shader = LinearGradient(pivx - cw, ct, pivx + cw, ct + cw * 2f, 0xFFE63946.toInt(), 0xFF9D0B16.toInt(), Shader.TileMode.CLAMP)
        p.fill.alpha = 255
        cv.drawPath(path, p.fill)
        p.fill.shader = null
        cv.drawCircle(pivx, ct + cw * 0.45f, cw * 0.1f, p.color(0xFF050304.toInt()))
        p.label(cv, "DEAL", pivx, ct + cw * 1.35f, cw * 0.62f, 0xFFFFFFFF.toInt(), p.COND)
        p.label(cv, "PREMIUM", pivx, ct + cw * 1.8f, cw * 0.22f, 0xFFFFD66B.toInt(), p.COND, 0.15f)
        cv.restore()
        // The ribbon is tilted −4 degrees about its vertical center at 0.93h, and it runs 0.1w
        // past each side so the tilted corners leave no gap.
        cv.save()
        cv.rotate(-4f, w / 2f, h * 0.93f)
        cv.drawRect(-w * 0.1f, h * 0.88f, w * 1.1f, h * 0.98f, p.color(0xFFFFC840.toInt()))
        val band = h * 0.98f - h * 0.88f
        // The text paint is set to the same size, typeface and spacing passed to label below, so
        // measureText gives the width of one repeat.
        p.text.textSize = band * 0.7f
        p.text.typeface = p.COND
        p.text.letterSpacing = 0.12f
        val seg = "JALROZA DEAL  ·  LIGHTS OUT  ·  "
        val segw = p.text.measureText(seg)
        // The start moves left by the loop phase times segw, so the marquee scrolls; with segw =
        // 300 and phase 0.5 it begins at −0.1w − 150, and copies are tiled until x passes 1.1w.
        var x = -w * 0.1f - p.loop(t, 5f) * segw
        while (x < w * 1.1f) {
            p.label(cv, seg, x + segw / 2f, h * 0.98f - band * 0.25f, band * 0.7f, 0xFF1A0A05.toInt(), p.COND, 0.12f)
            x += segw
        }
        cv.restore()
    }

    // ─────────────────────────── NEW YEAR'S EVE ───────────────────

    private fun midnight(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        // firework bursts
        data class B(val x: Float, val y: Float, val off: Float, val per: Float)
        val bursts = arrayOf(B(0.22f, 0.25f, 0f, 2.2f), B(0.75f, 0.30f, 0.9f, 2.6f), B(0.5f, 0.14f, 1.6f, 2f))
        val cols = intArrayOf(0xFFFFD66B.toInt(), 0xFFFF3B4A.toInt(), 0xFFFFF1C9.toInt())
        bursts.forEachIndexed { i, b ->
            p.burst(cv, b.x * w, b.y * h, h * 0.22f, p.loop(t, b.per, b.off), cols[i], d)
        }
        p.confetti(cv, w, h, t, d, intArrayOf(0xFFFFC840.toInt(), 0xFFE63946.toInt(), 0xFFFFF1C9.toInt()))

        // Giant year: outlined digits + shimmer fill
        val year = Calendar.getInstance().let { it.get(Calendar.YEAR) + if (it.get(Calendar.MONTH) == Calendar.DECEMBER) 1 else 0 }
        val ys = year.toString()
        p.outline(cv, ys, w / 2f, h * 0.86f, h * 0.36f, 0xFFE9C46A.toInt(), p.COND, d * 2.4f, 0.08f)
        // The fill alpha under the outline is 0.12 ± 0.08, so the shimmer stays between 0.04 and
        // 0.20.
        p.label(cv, year.toString(), w / 2f, h * 0.86f, h * 0.36f, 0xFFE9C46A.toInt(), p.COND, 0.08f, 0.12f + sin(t * 2f) * 0.08f)
    }

    // ───────────────────────────── RAMADAN ────────────────────────

    private fun lantern(cv: Canvas, x: Float, rope: Float, size: Float, ang: Float, body: Int, d: Float) {
        val p = OfferPaint
        cv.save()
        // The rotation is about (x, 0), the top of the rope, so the rope, cap, body and base all
        // swing together around that point.
        cv.rotate(ang, x, 0f)
        cv.drawRect(x - d * 0.8f, 0f, x + d * 0.8f, rope, p.color(0xFFA07A28.toInt()))
        p.glow(cv, x, rope + size * 0.9f, size * 1.8f, 0xFFFFC850.toInt(), 0.35f)
        p.rect.set(x - size * 0.35f, rope - size * 0.18f, x + size * 0.35f, rope + size * 0.12f)
        cv.drawRoundRect(p.rect, size * 0.15f, size * 0.15f, p.color(0xFFC9962C.toInt()))
        p.rect.set(x - size * 0.5f, rope + size * 0.1f, x + size * 0.5f, rope + size * 1.6f)
        p.fill.shader = RadialGradient(x, rope + size * 0.85f, size * 0.8f, 0xFFFFE9A8.toInt(), body, Shader.TileMode.CLAMP)
        p.fill.alpha = 255
        cv.drawRoundRect(p.rect, size * 0.3f, size * 0.3f, p.fill)
        p.fill.shader = null
        cv.drawRect(x - size * 0.3f, rope + size * 1.6f, x + size * 0.3f, rope + size * 1.72f, p.color(0xFFC9962C.toInt()))
        cv.restore()
    }

    private fun ramadan(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val path = p.path
        // twinkling 4-point stars
        val starspos = arrayOf(
            floatArrayOf(0.15f, 0.12f), floatArrayOf(0.85f, 0.50f), floatArrayOf(0.30f, 0.55f),
            floatArrayOf(0.88f, 0.10f), floatArrayOf(0.60f, 0.08f), floatArrayOf(0.10f, 0.45f)
        )
        // Each star has its own rate, 1.2 + 0.3i, and phase i, so the brightness tw moves between
        // 0.25 and 1 out of step with the others.
        for ((i, s) in starspos.withIndex()) {
            val f = i.toFloat()
            val tw = 0.25f + 0.75f * abs(sin(t * (1.2f + 0.3f * f) + f))
            p.star4(cv, s[0] * w, s[1] * h, d * 3.5f, 0xFFFFF1C9.toInt(), tw)
        }
        // moon with crescent mask
        val mx = w * 0.5f
        val my = h * 0.3f
        val mr = h * 0.15f
        p.glow(cv, mx, my, mr * 2f, 0xFFFFD66B.toInt(), 0.35f)
        cv.drawCircle(mx, my, mr, p.color(0xFFFFD66B.toInt()))
        // A dark circle with 0.92 of the radius is offset up and to the right, covering most of
        // the disc and leaving a crescent on the lower left.
        cv.drawCircle(mx + mr * 0.42f, my - mr * 0.20f, mr * 0.92f, p.color(0xFF250910.toInt()))
        // lanterns
        lantern(cv, w * 0.14f, h * 0.36f, h * 0.13f, sin(t * 1.8f) * 7f, 0xFF8A5A12.toInt(), d)
        lantern(cv, w * 0.86f, h * 0.24f, h * 0.11f, sin(t * 1.6f + 1f) * 7f, 0xFF7A0D14.toInt(), d)
        // mosque silhouette on the horizon
        val base = h * 0.98f
        // The roofline sits 0.05h above base, with minarets at 0.08–0.12w and 0.88–0.92w whose
        // points reach 0.21h above base, and two quadratic curves forming a dome that meets at
        // 0.5w, 0.24h above base.
        path.reset()
        path.moveTo(0f, h)
        path.lineTo(0f, base - h * 0.05f)
        path.lineTo(w * 0.08f, base - h * 0.05f)
        path.lineTo(w * 0.08f, base - h * 0.17f)
        path.lineTo(w * 0.10f, base - h * 0.21f)
        path.lineTo(w * 0.12f, base - h * 0.17f)
        path.lineTo(w * 0.12f, base - h * 0.05f)
        path.lineTo(w * 0.3f, base - h * 0.05f)
        path.quadTo(w * 0.32f, base - h * 0.20f, w * 0.5f, base - h * 0.24f)
        path.quadTo(w * 0.68f, base - h * 0.20f, w * 0.7f, base - h * 0.05f)
        path.lineTo(w * 0.88f, base - h * 0.05f)
        path.lineTo(w * 0.88f, base - h * 0.17f)
        path.lineTo(w * 0.90f, base - h * 0.21f)
        path.lineTo(w * 0.92f, base - h * 0.17f)
        path.lineTo(w * 0.92f, base - h * 0.05f)
        path.lineTo(w, base - h * 0.05f)
        path.lineTo(w, h)
        path.close()
        cv.drawPath(path, p.color(0xFF0B0407.toInt()))
    }

    // ─────────────────────────── EID MUBARAK ──────────────────────

    private fun eidi(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        // bunting
        val step = d * 12f
        var bx = 0f
        // The circles are centered on the top edge, so only their lower halves show; they are
        // 2·step apart, and drawing continues while bx is below w + step so the right edge is
        // covered.
        while (bx < w + step) {
            cv.drawCircle(bx, 0f, step * 0.7f, p.color(0xFFC9962C.toInt(), 0.7f))
            bx += step * 2f
        }
        // crescent moon
        p.glow(cv, w * 0.78f, h * 0.22f, h * 0.09f * 2f, 0xFFFFD66B.toInt(), 0.40f)
        cv.drawCircle(w * 0.78f, h * 0.22f, h * 0.09f, p.color(0xFFFFD66B.toInt()))
        cv.drawCircle(w * 0.78f + h * 0.09f * 0.4f, h * 0.22f - h * 0.09f * 0.25f, h * 0.09f * 0.9f, p.color(0xFF350C13.toInt()))
        // twinkling stars
        val spk = arrayOf(floatArrayOf(0.20f, 0.20f, 7f), floatArrayOf(0.68f, 0.36f, 5f), floatArrayOf(0.12f, 0.55f, 5f), floatArrayOf(0.90f, 0.60f, 6f), floatArrayOf(0.40f, 0.10f, 4f))
        for ((i, s) in spk.withIndex()) {
            // Every star uses the same rate, 1.7, offset by its index, so tw ranges from 0.3 to 1;
            // the third value of each entry scales its size.
            val tw = 0.3f + 0.7f * abs(sin(t * (1.7f) + i))
            p.star4(cv, s[0] * w, s[1] * h, d * s[2], 0xFFFFD66B.toInt(), tw)
        }
        // money envelope with flap
        val bob = sin(t * 2f) * 5f * d
        val ew = h * 0.42f
        val ex = w / 2f - ew / 2f
        val ey = h * 0.40f + bob
        // The body runs from 0.22ew to 0.95ew below ey; the flap then overhangs it by 0.06ew on
        // each side.
        p.rect.set(ex, ey + ew * 0.22f, ex + ew, ey + ew * 0.95f)
        p.fill.shader = LinearGradient(ex, ey, ex + ew, ey + ew, 0xFFF7D774.toInt(), 0xFFC9962C.toInt(), Shader.TileMode.CLAMP)
        p.fill.alpha = 255
        cv.drawRoundRect(p.rect, 6f * d, 6f * d, p.fill)
        // flap
        p.rect.set(ex - ew * 0.06f, ey + ew * 0.10f, ex + ew * 1.06f, ey + ew * 0.30f)
        // Alpha is not set again because fill is still opaque from the body draw just above.
        p.fill.shader = LinearGradient(ex, ey, ex + ew, ey + ew * 0.3f, 0xFFFFE08A.toInt(), 0xFFD4A640.toInt(), Shader.TileMode.CLAMP)
        cv.drawRoundRect(p.rect, 5f * d, 5f * d, p.fill)
        p.fill.shader = null
        // money band + bow loops
        cv.drawRect(w / 2f - ew * 0.07f, ey + ew * 0.10f, w / 2f + ew * 0.07f, ey + ew * 0.95f, p.color(0xFFC1121F.toInt()))
        p.stroke.color = 0xFFC1121F.toInt()
        p.stroke.strokeWidth = 5f * d
        // Two stroked ovals meet at the center line and rise 0.06ew above the envelope top,
        // forming the bow loops over the vertical band.
        p.rect.set(w / 2f - ew * 0.32f, ey - ew * 0.06f, w / 2f, ey + ew * 0.14f)
        cv.drawOval(p.rect, p.stroke)
        p.rect.set(w / 2f, ey - ew * 0.06f, w / 2f + ew * 0.32f, ey + ew * 0.14f)
        cv.drawOval(p.rect, p.stroke)
    }

}
