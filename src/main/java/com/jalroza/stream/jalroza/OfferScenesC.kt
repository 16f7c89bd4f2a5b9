/*
 * Draws animated offer backgrounds onto a Canvas. The draw method picks one drawing routine by
 * scene key, and any unknown key gets the brand-mark fallback. Each routine takes the view size w
 * and h, a time value t that drives motion through sine terms and OfferPaint.loop phases, and d,
 * which scales the fixed pixel offsets. The routines share the OfferPaint object's paints, path
 * and rect. So stroke settings, alpha, shader and text alignment are set right before use, or put
 * back after.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

object OfferScenesC {

    /**
     * Matches the scene key exactly, so a key in a different case or with extra spaces falls
     * through to plain.
     */
    fun draw(scene: String, cv: Canvas, w: Float, h: Float, t: Float, d: Float) = when (scene) {
        "chai"    -> chai(cv, w, h, t, d)
        "levelup" -> levelup(cv, w, h, t, d)
        "azadi"   -> azadi(cv, w, h, t, d)
        "birthday"-> birthday(cv, w, h, t, d)
        else      -> plain(cv, w, h, t, d)
    }

    // ── Chai: steam rises off a cup ─────────────────────────────────────
    private fun chai(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        // tiny particles
        repeat(16) { i ->
            val sp = 6f + (i % 5)
            // Particle speeds cycle through 6 to 10 with i % 5, and the i * 0.61 offset keeps the
            // particles from rising in step.
            val ph = p.loop(t, sp, i * 0.61f)
            // The fractional part of i * 0.173 + 0.04 spreads the 16 particles across the width,
            // for example i = 6 gives 1.078 % 1 = 0.078, and the sine term sways each one by up to
            // 6d.
            val x = w * (((i * 0.173f + 0.04f) % 1f)) + sin(t + i) * 6f * d
            val y = h * ph
            cv.drawCircle(x, y, d * (1.5f + (i % 3)), p.color(0xFFFFF6E8.toInt(), 0.8f))
        }
        // script caption
        p.label(cv, "Chai & Chill", w / 2f, h * 0.18f, h * 0.12f, 0xFFFFD9A0.toInt(), p.SCRIPT)

        // cup
        val cs = h * 0.36f
        // The cup is shifted left by a tenth of its size to leave room for the handle drawn on its
        // right side.
        val cx = w / 2f - cs * 0.1f
        val bottom = h * 0.5f
        // steam (3 wisps)
        for (i in 0..2) {
            val ph = p.loop(t, 2.6f, i * 0.87f)
            val sx = cx - cs * 0.25f + i * cs * 0.25f
            p.stroke.color = 0xFFFFF6E8.toInt()
            // Setting color resets the paint's alpha, so alpha has to be set after it. The fade
            // rises over the first 30% of the phase and falls over the rest, so ph = 0.15 and ph =
            // 0.65 both give alpha 80 out of 160.
            p.stroke.alpha = ((if (ph < 0.3f) ph / 0.3f else (1f - ph) / 0.7f) * 160).toInt()
            p.stroke.strokeWidth = 4f * d
            p.stroke.strokeCap = Paint.Cap.ROUND
            // Clears any path effect left on the shared stroke paint so the wisp draws as a solid
            // line.
            p.stroke.pathEffect = null
            p.path.reset()
            // Each wisp starts just above the rim and rises by up to 0.22 of the height as its
            // phase grows.
            val base = bottom - 6f * d - ph * h * 0.22f
            p.path.moveTo(sx, base)
            p.path.cubicTo(sx - 8f * d, base - 12f * d, sx + 8f * d, base - 22f * d, sx, base - 34f * d)
            cv.drawPath(p.path, p.stroke)
        }
        // saucer shadow
        p.rect.set(cx - cs * 0.65f, bottom + cs * 0.78f, cx + cs * 0.75f, bottom + cs * 0.92f)
        cv.drawOval(p.rect, p.color(0xFF000000.toInt(), 0.35f))
        // cup body + handle
        p.stroke.alpha = 255
        p.stroke.color = 0xFFF5EAD6.toInt()
        p.stroke.strokeWidth = 7f * d
        p.rect.set(cx + cs * 0.3f, bottom + cs * 0.12f, cx + cs * 0.68f, bottom + cs * 0.5f)
        // Draws the right half of the oval (start -90 degrees, sweep 180) as the handle. It is
        // drawn before the body, which then covers its inner end.
        cv.drawArc(p.rect, -90f, 180f, false, p.stroke)
        p.path.reset()
        p.path.moveTo(cx - cs * 0.5f, bottom)
        p.path.lineTo(cx + cs * 0.5f, bottom)
        // Two quadratic curves taper the sides from the rim corners down to a single bottom point
        // 0.8 cup sizes below.
        p.path.quadTo(cx + cs * 0.48f, bottom + cs * 0.8f, cx, bottom + cs * 0.8f)
        p.path.quadTo(cx - cs * 0.48f, bottom + cs * 0.8f, cx - cs * 0.5f, bottom)
        p.path.close()
        cv.drawPath(p.path, p.color(0xFFF5EAD6.toInt()))
        // rim
        p.rect.set(cx - cs * 0.46f, bottom - cs * 0.06f, cx + cs * 0.46f, bottom + cs * 0.08f)
        cv.drawOval(p.rect, p.color(0xFFB8743A.toInt()))
        p.label(cv, "JALROZA", cx, bottom + cs * 0.45f, cs * 0.17f, 0xFFC1121F.toInt(), p.COND, 0.08f)
    }

    // ── Azadi: waving flag + sparkle bursts ─────────────────────────────
    private fun azadi(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        p.burst(cv, w * 0.18f, h * 0.2f, h * 0.2f, p.loop(t, 2.2f), 0xFFFFFFFF.toInt(), d)
        p.burst(cv, w * 0.82f, h * 0.26f, h * 0.18f, p.loop(t, 2.6f, 1.1f), 0xFF7EE08F.toInt(), d)

        // Scopes the flag's local values so they do not leak into the grass code below.
        run {
            val fw = w * 0.42f; val fh = fw * 0.64f
            val fx = w * 0.32f; val fy = h * 0.2f
            // pole
            cv.drawRect(fx - 3f * d, fy - 6f * d, fx, h * 0.85f, p.color(0xFFD4A640.toInt()))
            val segs = 24
            val seg = fw / segs
            for (i in 0 until segs) {
                val px = fx + i * seg
                // vertical wave distortion
                val wave = sin(t * 3f - i * 0.35f) * (i / segs.toFloat()) * fh * 0.08f
                // The first segs / 4, that is 6 of the 24 strips, are drawn white and the rest
                // dark green.
                val ones = i < segs / 4
                // The extra 0.6 px width overlaps neighbouring strips so no seam shows between
                // them.
                cv.drawRect(px, fy + wave, px + seg + 0.6f, fy + fh + wave,
                    p.color(if (ones) 0xFFFFFFFF.toInt() else 0xFF01411C.toInt()))
            }
            // crescent and star, follows the wave roughly
            val midY = fy + fh * 0.5f + sin(t * 3f - 5.208f) * fh * 0.05f
            val ccx = fx + fw * 0.62f; val cr = fh * 0.28f
            cv.drawCircle(ccx, midY, cr, p.color(0xFFFFFFFF.toInt()))
            // A second, offset circle in the field colour covers most of the white disc and leaves
            // a crescent.
            cv.drawCircle(ccx + cr * 0.3f, midY - cr * 0.2f, cr * 0.85f, p.color(0xFF01411C.toInt()))
            p.star4(cv, ccx + cr * 0.75f, midY - cr * 0.45f, cr * 0.32f, 0xFFFFFFFF.toInt(), 1f)
        }
        // soft grass silhouette
        for (i in 0..2) {
            val gy = h * (0.72f + i * 0.1f)
            p.path.reset()
            p.path.moveTo(0f, h); p.path.lineTo(0f, gy)
            // Each layer starts its bumps in the opposite direction from the layer before, so the
            // hills of stacked layers do not line up.
            var x = 0f; var up = i % 2 == 0
            // Adds one quadratic bump every sixth of the width, alternating a peak 0.1h above gy
            // with a dip 0.04h below it.
            while (x < w) { x += w / 6f; p.path.quadTo(x - w / 12f, gy + (if (up) -h * 0.1f else h * 0.04f), x, gy); up = !up }
            p.path.lineTo(w, h); p.path.close()
            cv.drawPath(p.path, p.color(intArrayOf(0xFF05652E.toInt(), 0xFF034D22.toInt(), 0xFF011A0C.toInt())[i]))
        }
    }

    // ── Level Up: retro 8-bit pixel scene ──────────────────────────────
    private fun levelup(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        val px = d * 3f
        // big pixel text
        p.label(cv, "PLAYER 1", w / 2f, h * 0.14f, h * 0.06f, 0xFFFF3B4A.toInt(), p.MONO, 0.1f)
        // Draws the same text offset by one pixel unit in a darker red first, so the yellow copy
        // drawn next gets a drop shadow.
        p.label(cv, "LEVEL UP", w / 2f + px, h * 0.32f + px, h * 0.14f, 0xFFC1121F.toInt(), p.MONO)
        p.label(cv, "LEVEL UP", w / 2f, h * 0.32f, h * 0.14f, 0xFFFFD66B.toInt(), p.MONO)

        // 3 pixel stat bars filling (staggered), classic chunky blocks
        val rows = arrayOf("QUALITY", "NO ADS", "DOWNLOADS")
        // Multiplying by 1.6 and capping at 1 fills the bars during the first 62.5% of the loop
        // (0.625 * 1.6 = 1). The bars then stay full for the rest.
        val fillT = (p.loop(t, 4f) * 1.6f).coerceAtMost(1f)
        for (i in rows.indices) {
            val y = h * (0.46f + i * 0.13f)
            // Switches the shared text paint to left alignment for the row name, then back to
            // centre so later labels are centred again.
            p.text.textAlign = Paint.Align.LEFT
            p.label(cv, rows[i], w * 0.12f, y, h * 0.045f, 0xFFF5EAD6.toInt(), p.MONO)
            p.text.textAlign = Paint.Align.CENTER
            // bar frame
            p.stroke.color = 0xFFF5EAD6.toInt(); p.stroke.alpha = 255; p.stroke.strokeWidth = 2f * d; p.stroke.pathEffect = null
            p.rect.set(w * 0.12f, y + 6f * d, w * 0.88f, y + 18f * d); cv.drawRect(p.rect, p.stroke)
            // chunky fill blocks
            val blocks = ((w * 0.76f - 6f * d) * (fillT * (1f + i * 0.15f)).coerceAtMost(1f) / (8f * d)).toInt()
            for (b in 0 until blocks) {
                val bx = w * 0.12f + px + b * 8f * d // 8dp steps
                cv.drawRect(bx, y + 9f * d, bx + 6f * d, y + 15f * d, p.color(0xFFFFD66B.toInt()))
            }
        }
        // blinking insert-coin
        if (p.loop(t, 1f) < 0.5f) p.label(cv, "INSERT COIN", w / 2f, h * 0.92f, h * 0.06f, 0xFFF5EAD6.toInt(), p.MONO, 0.1f)
        // faint scanlines
        var y = p.loop(t, 0.3f) * 4f * d
        // Lines repeat every 4d, and the start offset moves with the loop phase so the scanlines
        // scroll.
        while (y < h) { cv.drawRect(0f, y, w, y + 1.5f * d, p.color(0xFFFFFFFF.toInt(), 0.04f)); y += 4f * d }
    }

    // ── Happy Birthday: cake + confetti ─────────────────────────────────
    private fun birthday(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        p.confetti(cv, w, h, t, d, intArrayOf(0xFFFFD66B.toInt(), 0xFFFF5A8A.toInt(), 0xFFFFF1C9.toInt(), 0xFFE63946.toInt()))

        val cx = w / 2f
        p.label(cv, "Happy birthday", cx, h * 0.15f, h * 0.09f, 0xFFFF8AB0.toInt(), p.SCRIPT)
        p.label(cv, "JALROZA", cx, h * 0.3f, h * 0.13f, 0xFFFFD66B.toInt(), p.COND, 0.2f)

        // three-tier cake
        val cakeW = min(w * 0.5f, h * 0.55f)
        val bottom = h * 0.96f
        // three stacked round-ish rects with gradient sides
        // bottom tier
        p.rect.set(cx - cakeW * 0.55f, bottom - cakeW * 0.05f, cx + cakeW * 0.55f, bottom)
        cv.drawRoundRect(p.rect, d * 4f, d * 4f, p.color(0xFFF5EAD6.toInt()))
        // middle tier
        p.rect.set(cx - cakeW * 0.45f, bottom - cakeW * 0.35f, cx + cakeW * 0.45f, bottom - cakeW * 0.05f)
        // Middle-tier gradient. Alpha is forced to 255, and the shader is cleared right after
        // drawing so later fills on the shared paint come out solid.
        p.fill.shader = LinearGradient(0f, p.rect.top, 0f, p.rect.bottom, 0xFFC9962C.toInt(), 0xFFA07A28.toInt(), Shader.TileMode.CLAMP)
        p.fill.alpha = 255
        cv.drawRoundRect(p.rect, d * 8f, d * 8f, p.fill); p.fill.shader = null
        cv.drawRect(cx - cakeW * 0.45f, bottom - cakeW * 0.22f, cx + cakeW * 0.45f, bottom - cakeW * 0.18f, p.color(0xFFFFD66B.toInt()))
        // top tier
        p.rect.set(cx - cakeW * 0.33f, bottom - cakeW * 0.6f, cx + cakeW * 0.33f, bottom - cakeW * 0.35f)
        cv.drawRoundRect(p.rect, d * 8f, d * 8f, p.color(0xFFF5EAD6.toInt()))
        // drips
        p.path.reset()
        p.path.moveTo(cx - cakeW * 0.33f, bottom - cakeW * 0.6f)
        // Alternates nine points between the top edge (0.6) and 0.1 cake widths lower (0.5),
        // forming a zigzag of icing drips.
        for (i in 0..8) p.path.lineTo(cx - cakeW * 0.33f + i * (cakeW * 0.66f / 8f), bottom - cakeW * (if (i % 2 == 0) 0.6f else 0.5f))
        p.path.lineTo(cx + cakeW * 0.33f, bottom - cakeW * 0.6f); p.path.close()
        cv.drawPath(p.path, p.color(0xFFE63946.toInt()))

        // candles
        for (i in -1..1) {
            val cx2 = cx + i * cakeW * 0.2f
            val top = bottom - cakeW * 0.6f
            cv.drawRect(cx2 - 3f * d, top - cakeW * 0.18f, cx2 + 3f * d, top, p.color(0xFFFFFFFF.toInt()))
            cv.drawRect(cx2 - 3f * d, top - cakeW * 0.12f, cx2 + 3f * d, top - cakeW * 0.08f, p.color(0xFFE63946.toInt()))
            // flickering flame
            val fl = 0.8f + 0.2f * abs(sin(t * 9f + (i + 1)))
            p.glow(cv, cx2, top - cakeW * 0.24f, 14f * d, 0xFFFFB340.toInt(), 0.7f)
            p.rect.set(cx2 - 4f * d, top - cakeW * 0.18f - 14f * d * fl, cx2 + 4f * d, top - cakeW * 0.18f)
            cv.drawOval(p.rect, p.color(0xFFFFD66B.toInt()))
        }
    }

    // ── Fallback: big brand mark ────────────────────────────────────────
    private fun plain(cv: Canvas, w: Float, h: Float, t: Float, d: Float) {
        val p = OfferPaint
        p.glow(cv, w / 2f, h * 0.5f, w * 0.5f, 0xFFFFC840.toInt(), 0.25f)
        // The modulo terms scatter the nine stars in a fixed pattern, with y kept between 0.05 and
        // 0.95 of the height. Alpha twinkles between 0.3 and 1.0.
        repeat(9) { i ->
            p.star4(cv, w * ((0.07f + i * 0.23f) % 1f), h * ((i * 0.37f + 0.1f) % 0.9f + 0.05f), d * (4f + (i % 3) * 2f), 0xFFFFD66B.toInt(), 0.3f + 0.7f * abs(sin(t * 1.6f + i)))
        }
        p.label(cv, "JALROZA", w / 2f, h * 0.6f, h * 0.22f, 0xFFFFD66B.toInt(), p.COND, 0.25f)
    }
}
