package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import androidx.core.graphics.ColorUtils

object LoungeSets {
    // Each set ships a RING identity AND a BUBBLE identity. Anything that moves
    // runs off the per-frame t clock.

    // The honor-ring color per set, so the ring identity follows the set
    fun color(set: String): Int = when (set) {
        "horror" -> 0xFF8A0A12.toInt()   // blood red
        "anime"  -> 0xFFE0408A.toInt()   // pink
        "noir"   -> 0xFF3A3A3E.toInt()   // charcoal
        else     -> 0xFF3A2E22.toInt()
    }

    // draws the animated ring for this look into box. Returns true if it drew, false
    // leaving the caller to draw the plain ring+glow stand-in instead.
    fun ring(cv: Canvas, look: String, box: RectF, ring: Paint, fill: Paint,
             w: Float, h: Float, d: Float, t: Float): Boolean {
        when (look) {
            // rotating sweep-gradient ring with three orbiting sparkles
            "anime" -> {
                val shader = SweepGradient(w / 2f, h / 2f,
                    intArrayOf(0xFFFF4FA3.toInt(), 0xFF3CC8FF.toInt(), 0xFFFFE14D.toInt(), 0xFFFF4FA3.toInt()), null)
                // One full turn every 2160 units of t; the modulo keeps the angle within 0..360.
                val mtx = Matrix(); mtx.setRotate((t / 6f) % 360f, w / 2f, h / 2f); shader.setLocalMatrix(mtx)
                ring.shader = shader; ring.strokeWidth = 2.6f * d; ring.setShadowLayer(4f * d, 0f, 0f, 0x88FF4FA3.toInt())
                // The ring paint belongs to the caller, so its shader and shadow are cleared right
                // after use and don't leak into later draws.
                cv.drawOval(box, ring); ring.shader = null; ring.clearShadowLayer()
                fill.color = 0xFFFFFFFF.toInt()
                for (i in 0..2) {
                    val ang = Math.toRadians((t / 14f + i * 120f).toDouble())
                    // Sparkles orbit on the smaller half-dimension, pulled in 1.5d so they sit on
                    // the stroke rather than outside it.
                    val r2 = Math.min(w, h) / 2f - 1.5f * d
                    // Alpha factor in 0..1; adding i offsets each sparkle's twinkle by one radian.
                    val a = (0.5f + 0.5f * Math.sin(t / 160.0 + i).toFloat())
                    fill.alpha = (255 * a).toInt()
                    cv.drawCircle(w / 2f + (Math.cos(ang) * r2).toFloat(), h / 2f + (Math.sin(ang) * r2).toFloat(), 1.4f * d, fill)
                }
                fill.alpha = 255
            }
            // a breathing silver ring with a crawling dashed inner ring
            "noir" -> {
                // The product of two sines lies in -1..1, so breathe stays within 0.5..1.0 and the
                // alpha within 127..255.
                val breathe = 0.75f + 0.25f * Math.sin(t / 90.0).toFloat() * Math.sin(t / 37.0).toFloat()
                // The base colour literal has no alpha byte; setAlphaComponent supplies it.
                ring.color = ColorUtils.setAlphaComponent(0xE8E8E8, (255 * breathe).toInt().coerceIn(0, 255)); ring.strokeWidth = 2f * d
                cv.drawOval(box, ring)
                ring.color = 0x88FFFFFF.toInt(); ring.strokeWidth = 1.2f * d
                // 6d is one dash period (2.5d on, 3.5d off), so wrapping the phase there makes the
                // crawl loop without a jump.
                ring.pathEffect = DashPathEffect(floatArrayOf(2.5f * d, 3.5f * d), (t / 40f) % (6f * d))
                cv.drawOval(RectF(box.left + 3.2f * d, box.top + 3.2f * d, box.right - 3.2f * d, box.bottom - 3.2f * d), ring)
                ring.pathEffect = null
            }
            // a red ring whose glow pulses, with embers dripping below
            "horror" -> {
                // 1200-unit cycle. Glow ramps up over the first 12% (144 units), fades over the
                // next 18% (216 units), then rests. Example: p=0.06 and p=0.21 both give 0.5.
                val p = (t % 1200f) / 1200f
                val pulse = if (p < 0.12f) p / 0.12f else if (p < 0.30f) 1f - (p - 0.12f) / 0.18f else 0f
                ring.color = 0xFFB0141E.toInt(); ring.strokeWidth = 2.6f * d
                ring.setShadowLayer(3f * d + pulse * 6f * d, 0f, 0f, 0xFFFF1A2A.toInt())
                cv.drawOval(box, ring); ring.clearShadowLayer()
                fill.color = 0xFFB0141E.toInt()
                for (k in 0..2) {
                    // Each ember falls once per 1800 units of t; the 0.33 offsets stagger the
                    // three by about a third of a cycle.
                    val ph = (t / 1800f + k * 0.33f) % 1f
                    val ex = w * (0.32f + k * 0.18f)
                    // Embers drop from 2d above the bottom edge to 3d below it, fading and
                    // shrinking as ph goes to 1.
                    fill.alpha = (255 * (1f - ph)).toInt(); cv.drawCircle(ex, h - d * 2f + d * 5f * ph, (1.1f + 0.6f * (1f - ph)) * d, fill)
                }
                fill.alpha = 255
            }
            else -> return false
        }
        // Reached only by the looks that drew; unknown looks return early and leave the paint
        // untouched.
        ring.color = 0
        return true
    }

    // draws the animated body bubble for this style into box. Returns true if it drew,
    // false leaving the caller to draw the flat rounded-rect fill instead.
    // Keep the motion subtle so it never fights the layouts.
    fun bubble(cv: Canvas, style: String, box: RectF, rad: Float, w: Float, h: Float,
               u: Float, t: Float, p: Paint): Boolean {
        // The paint is reset even when the style is unknown and false is returned.
        p.reset(); p.isAntiAlias = true
        when (style) {
            // Dark purple-to-navy body, a soft pink corner glow, drifting light streaks,
            // pulsing white sparkles and a pink-to-blue rim.
            "anime" -> {
                p.shader = LinearGradient(0f, 0f, w, h, 0xFF2A0F3D.toInt(), 0xFF0F2A44.toInt(), Shader.TileMode.CLAMP)
                cv.drawRoundRect(box, rad, rad, p); p.shader = null
                p.shader = RadialGradient(w * 0.85f, h * 0.15f, maxOf(w, h) * 0.6f,
                    0x55FF4FA3, 0x00000000, Shader.TileMode.CLAMP)
                cv.drawRoundRect(box, rad, rad, p); p.shader = null
                // light drifting streaks across (the "motion")
                p.color = 0x33FFFFFF; p.strokeWidth = u * 0.8f
                for (i in 0..4) {
                    val yy = h * (0.15f + i * 0.17f)
                    // xx runs from -0.3w to 1.1w, so each 0.22w streak enters from off the left
                    // and leaves off the right once per 700 units of t.
                    val xx = w * (((t / 700f + i * 0.37f) % 1f) * 1.4f - 0.3f)
                    cv.drawLine(xx, yy, xx + w * 0.22f, yy, p)
                }
                // pulsing white sparkles near the right side
                p.color = 0xFFFFFFFF.toInt()
                for (i in 0..2) {
                    val pul = 0.5f + 0.5f * Math.sin(t / 220.0 + i * 2).toFloat()
                    p.alpha = (230 * pul).toInt()
                    val sx = w * (0.7f + i * 0.1f); val sy = h * (0.25f + i * 0.22f)
                    val sz = u * (1.2f + pul * 1.6f)
                    cv.drawLine(sx - sz, sy, sx + sz, sy, p); cv.drawLine(sx, sy - sz, sx, sy + sz, p)
                }
                p.alpha = 255
                // The fills above use the default FILL style; the rim must come last because
                // stroke style stays set.
                p.style = Paint.Style.STROKE; p.strokeWidth = u * 1.2f
                p.shader = LinearGradient(0f, 0f, w, 0f, 0xFFFF4FA3.toInt(), 0xFF3CC8FF.toInt(), Shader.TileMode.CLAMP)
                // Inset by half the 1.2u stroke so the rim stays inside the bitmap.
                cv.drawRoundRect(RectF(u * 0.6f, u * 0.6f, w - u * 0.6f, h - u * 0.6f), rad, rad, p)
                p.shader = null
                return true
            }
            // diagonal streaks on a dark plate + a hopping dot + a silver border
            "noir" -> {
                p.color = 0xFF121214.toInt(); cv.drawRoundRect(box, rad, rad, p)
                p.color = 0x14FFFFFF
                // Stripes are 9u wide with a 9u gap, giving an 18u period.
                val step = 2f * 9f * u
                // Stripes lean h to the right across the height, so starting at -(h+step) still
                // covers the left edge. Scrolling wraps after one period, which keeps the motion
                // seamless.
                var x = -(h + step) + (t / 60f % step)
                while (x < w + h) {
                    val path = Path(); path.moveTo(x, 0f); path.lineTo(x + u * 9f, 0f); path.lineTo(x + u * 9f + h, h); path.lineTo(x + h, h); path.close()
                    cv.drawPath(path, p); x += step
                }
                // a faint dot that hops between seven spots
                val blink = ((t.toInt() / 70) % 7)
                p.color = 0x22FFFFFF
                cv.drawCircle(w * (0.1f + blink * 0.13f), h * (0.2f + (blink % 3) * 0.1f), u * 0.8f, p)
                p.style = Paint.Style.STROKE; p.strokeWidth = u; p.color = 0xAAE8E8E8.toInt()
                cv.drawRoundRect(RectF(u * 0.5f, u * 0.5f, w - u * 0.5f, h - u * 0.5f), rad, rad, p)
                return true
            }
            // blood drips hanging from the top edge + a slow breathing inner rim
            "horror" -> {
                p.shader = LinearGradient(0f, 0f, 0f, h, 0xFF240608.toInt(), 0xFF0E0304.toInt(), Shader.TileMode.CLAMP)
                cv.drawRoundRect(box, rad, rad, p); p.shader = null
                val phase = (t % 1200f) / 1200f
                // Same 1200-unit pulse as the horror ring, so the rim and ring glow together when
                // given the same t.
                val pulse = if (phase < 0.12f) phase / 0.12f else if (phase < 0.30f) 1f - (phase - 0.12f) / 0.18f else 0f
                p.color = 0xFFB0141E.toInt()
                for (k in 0..3) {
                    val bx = w * (0.18f + k * 0.22f)
                    // The sine is clamped at 0, so each drip holds at 3 for half its cycle and
                    // grows to 6 for the other half.
                    val grow = 3f + 3f * (Math.sin(t / 900.0 + k).toFloat().coerceAtLeast(0f))
                    // A fixed per-drip extra keeps the lengths uneven: k=0..3 adds 0, 1.6, 3.2 and
                    // 0.8.
                    val len = (grow + (k * 7 % 5) / 5f * 4f) * u
                    cv.drawRect(bx - 1.1f * u, 0f, bx + 1.1f * u, len, p)
                    cv.drawCircle(bx, len, 1.8f * u, p)
                }
                // slow red breathing inner rim
                p.style = Paint.Style.STROKE; p.strokeWidth = (1f + pulse * 1.2f) * u
                // Alpha rises from 140 at rest to 255 at peak pulse.
                p.color = ColorUtils.setAlphaComponent(0xFFFF1A2A.toInt(), (140 + pulse * 115).toInt())
                cv.drawRoundRect(RectF(u * 0.7f, u * 0.7f, w - u * 0.7f, h - u * 0.7f), rad, rad, p)
                return true
            }
            else -> return false
        }
    }
}
