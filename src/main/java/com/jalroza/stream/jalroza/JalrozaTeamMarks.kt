/*
 * Paints a vector emblem chosen by the theme's wm code onto a canvas laid out around the point
 * (100, 100), using the theme's two colours. The draw method switches on that code and builds each
 * emblem from filled and stroked shapes made by the small p paint factory and the star and quad
 * path helpers. Each emblem path leaves the canvas transform as it found it, because every rotate
 * or scale sits between save and restore. An unknown code draws nothing and returns false.
 */
package com.jalroza.stream.jalroza

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

object JalrozaTeamMarks {

    // Anti-aliased fill paint, or a round-capped stroke paint when stroke > 0.
    private fun p(color: Int, stroke: Float = 0f, alpha: Int = 255): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            // Setting alpha after color replaces the colour's own alpha, so the default of 255
            // makes every mark fully opaque.
            this.alpha = alpha
            if (stroke > 0f) {
                style = Paint.Style.STROKE; strokeWidth = stroke
                strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            }
        }

    private fun star(c: Canvas, paint: Paint, cx: Float, cy: Float, outer: Float, inner: Float, n: Int) {
        val path = Path()
        // Builds 2n vertices that alternate between the outer and inner radius, 180/n degrees
        // apart. For n = 5 that is 10 points spaced 36° apart.
        for (i in 0 until n * 2) {
            val r = if (i % 2 == 1) inner else outer
            // Starting at -90° puts the first outer tip straight above the centre, because canvas
            // y grows downward.
            val a = Math.toRadians(-90.0 + i * 180.0 / n)
            val x = cx + (cos(a) * r).toFloat()
            val y = cy + (sin(a) * r).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close(); c.drawPath(path, paint)
    }

    private fun quad(c: Canvas, paint: Paint, x0: Float, y0: Float, cx: Float, cy: Float, x1: Float, y1: Float) {
        // The path is left open, and every caller passes a stroke paint, so only the curve is
        // drawn.
        val path = Path().apply { moveTo(x0, y0); quadTo(cx, cy, x1, y1) }
        c.drawPath(path, paint)
    }

    /**
     * Returns true only for the seven codes handled below. The caller gets false for any other
     * code, and the canvas is untouched.
     */
    fun draw(c: Canvas, t: JalrozaTeamTheme): Boolean {
        val primary = t.a
        val sec = t.b
        when (t.wm) {
            "nz" -> {
                val fern = p(primary, stroke = 7f)
                quad(c, fern, 60f, 190f, 70f, 80f, 150f, 15f)
                val frond = p(primary, stroke = 5f)
                for (i in 1..14) {
                    // Samples the same quadratic Bézier as the stem, from (60,190) through (70,80)
                    // to (150,15), at tt = i/15.5. That runs from about 0.065 to 0.903, so no
                    // leaflet sits at either end.
                    val tt = i / 15.5f
                    val x = (1 - tt) * (1 - tt) * 60f + 2 * (1 - tt) * tt * 70f + tt * tt * 150f
                    val y = (1 - tt) * (1 - tt) * 190f + 2 * (1 - tt) * tt * 80f + tt * tt * 15f
                    // These are the curve's derivative (tangent). tx = 20(1−tt) + 160tt is always
                    // positive, so len never reaches zero.
                    val tx = 2 * (1 - tt) * (70f - 60f) + 2 * tt * (150f - 70f)
                    val ty = 2 * (1 - tt) * (80f - 190f) + 2 * tt * (15f - 80f)
                    val len = Math.hypot(tx.toDouble(), ty.toDouble()).toFloat()
                    // (nx, ny) is the unit normal. Leaflet length shrinks along the stem: about 51
                    // at i = 1 and about 12.5 at i = 14.
                    val nx = -ty / len; val ny = tx / len; val bl = 8f + 46f * (1 - tt)
                    // One leaflet goes on each side of the stem, and each is tilted forward by
                    // 0.45 of its length along the tangent.
                    for (s in intArrayOf(1, -1)) {
                        c.drawLine(x, y, x + nx * s * bl + 0.45f * (tx / len) * bl,
                            y + ny * s * bl + 0.45f * (ty / len) * bl, frond)
                    }
                }
                return true
            }
            "sa" -> {
                val pet = p(primary)
                // Twelve ovals rotated in 30° steps about the centre. Each one reaches from y = 12
                // to y = 92 before rotation.
                for (i in 0 until 12) { c.save(); c.rotate(i * 30f, 100f, 100f); c.drawOval(RectF(88f, 12f, 112f, 92f), pet); c.restore() }
                // Drawn last so the disc covers the inner ends of the ovals.
                c.drawCircle(100f, 100f, 30f, p(sec)); return true
            }
            "sl" -> {
                val panda = p(sec)
                c.drawCircle(74f, 74f, 32f, panda); c.drawCircle(50f, 82f, 16f, panda)
                c.drawRoundRect(RectF(74f, 84f, 160f, 126f), 20f, 20f, panda)
                c.drawRoundRect(RectF(80f, 112f, 94f, 168f), 6f, 6f, panda); c.drawRoundRect(RectF(138f, 112f, 152f, 168f), 6f, 6f, panda)
                val tail = p(sec, stroke = 10f); c.drawLine(60f, 100f, 36f, 110f, tail)
                val up = Path().apply { moveTo(158f, 96f); cubicTo(186f, 84f, 188f, 54f, 170f, 50f) }
                c.drawPath(up, p(sec, stroke = 7f))
                c.drawLine(32f, 128f, 26f, 44f, p(sec, stroke = 6f)); c.drawLine(18f, 116f, 42f, 120f, p(sec, stroke = 5f))
                val ember = p(primary)
                // Scaling by ±1 about (100, 100) mirrors one corner shape into all four corners. i
                // = 1 flips x, i = 2 flips y, and i = 3 flips both.
                for (i in 0 until 4) { c.save(); c.scale(if (i % 2 == 0) 1f else -1f, if (i < 2) 1f else -1f, 100f, 100f)
                    val e = Path().apply { moveTo(14f, 14f); cubicTo(30f, 8f, 40f, 20f, 30f, 34f); cubicTo(22f, 30f, 14f, 24f, 14f, 14f); close() }
                    c.drawPath(e, ember); c.restore() }
                return true
            }
            "wi" -> {
                val tailp = p(primary, stroke = 12f)
                quad(c, tailp, 96f, 192f, 86f, 132f, 104f, 80f)
                val vine = p(primary, stroke = 9f)
                // All five curves start at (104, 80), where the tail curve ends.
                quad(c, vine, 104f, 80f, 70f, 50f, 30f, 82f); quad(c, vine, 104f, 80f, 86f, 36f, 52f, 30f)
                quad(c, vine, 104f, 80f, 116f, 34f, 146f, 26f); quad(c, vine, 104f, 80f, 146f, 56f, 176f, 80f)
                quad(c, vine, 104f, 80f, 140f, 92f, 156f, 122f)
                val stripe = p(sec, stroke = 7f)
                for (x in floatArrayOf(150f, 164f, 178f)) c.drawLine(x, 134f, x, 192f, stripe)
                c.drawLine(146f, 128f, 182f, 128f, p(sec, stroke = 4f)); return true
            }
            "afg" -> {
                val flag = p(primary)
                for (bow in 0..1) {
                    // The first bow spans 115° to 245° (left of centre) and the second spans −65°
                    // to 65° (right). Each has 9 ovals on a radius-80 circle around (100, 108).
                    val a0 = if (bow == 0) 115f else -65f; val a1 = if (bow == 0) 245f else 65f
                    for (i in 0..8) {
                        val ang = a0 + (a1 - a0) * i / 8f; val r = 80f
                        val bx = 100f + cos(Math.toRadians(ang.toDouble())).toFloat() * r
                        val by = 108f + sin(Math.toRadians(ang.toDouble())).toFloat() * r
                        // Each oval is rotated by its own angle about its centre. For example, bow
                        // 0 with i = 4 gives 180°, which puts the oval at (20, 108).
                        c.save(); c.rotate(ang, bx, by); c.drawOval(RectF(bx - 5f, by - 11f, bx + 5f, by + 11f), flag); c.restore()
                    }
                }
                // Arch in the primary colour, inner niche in the secondary
                val niche = Path().apply { moveTo(72f, 152f); lineTo(72f, 104f); quadTo(100f, 58f, 128f, 104f); lineTo(128f, 152f); close() }
                c.drawPath(niche, flag)
                val standMih = Path().apply { moveTo(88f, 152f); lineTo(88f, 112f); quadTo(100f, 90f, 112f, 112f); lineTo(112f, 152f); close() }
                c.drawPath(standMih, p(sec))
                c.drawRoundRect(RectF(62f, 152f, 138f, 162f), 3f, 3f, flag); return true
            }
            "aus" -> {
                val stark = p(primary)
                // Draws five filled stars: four 7-point stars and one small 5-point star. A sixth
                // 7-point star uses the secondary colour.
                star(c, stark, 100f, 27f, 22f, 10f, 7); star(c, stark, 52f, 97f, 20f, 9f, 7)
                star(c, stark, 148f, 91f, 20f, 9f, 7); star(c, stark, 100f, 167f, 24f, 11f, 7)
                star(c, stark, 122f, 117f, 10f, 4f, 5)
                star(c, p(sec), 38f, 166f, 26f, 12f, 7); return true
            }
            "ban" -> {
                c.drawCircle(92f, 100f, 62f, p(sec))
                // Each row holds a start point followed by two (control, end) pairs, which the
                // loop below turns into two chained quadratic segments.
                val stem = arrayOf(floatArrayOf(0f,30f,40f,40f,60f,20f,80f,0f,120f,10f), floatArrayOf(0f,80f,50f,90f,80f,64f,110f,38f,170f,50f),
                    floatArrayOf(10f,140f,70f,150f,110f,118f,150f,86f,200f,100f), floatArrayOf(40f,190f,100f,196f,140f,166f,180f,136f,200f,150f))
                // Alpha 217 is about 85% opacity. These strokes are drawn after the disc, so they
                // lie over it.
                val stemp = p(primary, stroke = 10f, alpha = 217)
                for (s in stem) { val sp = Path().apply { moveTo(s[0], s[1]); quadTo(s[2], s[3], s[4], s[5]); quadTo(s[6], s[7], s[8], s[9]) }; c.drawPath(sp, stemp) }
                return true
            }
            "zim" -> {
                // The secondary-colour star comes first; the body shapes and base follow in paint
                // order.
                star(c, p(sec), 50f, 50f, 24f, 10f, 5)
                val body = p(primary)
                val shell = Path().apply { moveTo(104f, 36f); cubicTo(134f, 40f, 136f, 84f, 124f, 124f); lineTo(84f, 124f); cubicTo(80f, 92f, 82f, 52f, 104f, 36f); close() }
                c.drawPath(shell, body)
                c.drawPath(Path().apply { moveTo(104f, 36f); lineTo(86f, 44f); lineTo(102f, 50f); close() }, body)
                c.drawRoundRect(RectF(92f, 124f, 116f, 192f), 4f, 4f, body)
                c.drawRoundRect(RectF(80f, 186f, 128f, 196f), 3f, 3f, p(sec)); return true
            }
            else -> return false
        }
    }
}
