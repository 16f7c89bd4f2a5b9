/*
 * Draws cinema-styled decorations onto a caller-supplied Canvas: banner backgrounds, avatar rings
 * and gift-card bubbles, each picked by a style key. It also applies text effects to a TextView.
 * Every draw call rebuilds the whole frame from the elapsed time t, and rnd gives per-index values
 * that stay fixed between frames, so only the time-driven terms move. banner and bubble draw with
 * the shared Paint p after clearing it through fresh(), while ring draws with the two Paints the
 * caller passes in. nameFx keeps at most one looping animator per TextView in a weak map and
 * cancels the old one before it starts another.
 */
package com.jalroza.stream.jalroza

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import java.util.WeakHashMap

import org.json.JSONObject

/**
 * Cinema themed effects: banner scenes, avatar rings, gift bubbles and name effects.
 * Every scene is procedural: a deterministic function of elapsed time, drawn each frame
 * with cheap primitives (rects / ovals / lines / paths) and solid or gradient fills.
 *
 * One shared Paint, Path and RectF back all drawing, so calls are expected on a single thread.
 */
object LoungeCinema {

    /** deterministic 0..1 noise from an integer seed — stable across frames (no flicker). */
    private fun rnd(s: Int) = ((Math.sin(s * 999.7) * 43758.5453).let { it - Math.floor(it) }).toFloat()

    // Shared scratch objects, reused by every draw call.
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reset before each shape is built; the projector branch also clips to it, so it must still
     * hold the cone while the dust is drawn.
     */
    private val path = Path()
    /**
     * Reused as oval bounds by the sakura, truckart and bloom drawing, so its contents are only
     * valid right after set().
     */
    private val tmp = RectF()
    /**
     * reset() returns the paint to its default settings, so anti-aliasing is switched back on
     * explicitly afterwards.
     */
    private fun fresh() { p.reset(); p.isAntiAlias = true }

    /** Style keys drawn by [banner], [ring] and [bubble]. */
    val BANNERS = setOf("noir_rain", "vhs", "sakura", "marquee", "film35", "projector", "truckart", "flood")
    /**
     * Each key matches a branch in ring; any other key reaches ring's else and returns false.
     */
    val RINGS = setOf("reel", "clap", "leader", "eclipse", "sign", "seam", "bloom", "carpet")
    /**
     * truckart is also a BANNERS key; banner and bubble each draw their own version of it.
     */
    val BUBBLES = setOf("ticket", "subtitle", "script", "velvet", "popcorn", "truckart", "premiere", "rewind")

    /**
     * Ambient banner scene. [t] = elapsed ms. Returns false for an unknown style.
     */
    fun banner(cv: Canvas, style: String, w: Float, h: Float, t: Float): Boolean {
        // Branches set only the paint fields they need, so the shader, stroke style and dash
        // effect left by an earlier call are cleared first.
        fresh()
        when (style) {
            "noir_rain" -> {
                // An opaque base fill covers the whole banner, so nothing from a previous frame
                // shows through the translucent layers above.
                p.color = 0xFF0E0E10.toInt(); cv.drawRect(0f, 0f, w, h, p)
                // dim pulsing warm lamp glow at the top right
                val flick = 0.7f + 0.3f * Math.sin(t / 90.0).toFloat() * Math.sin(t / 37.0).toFloat()
                // The product of two sines lies in -1..1, so flick runs from 0.4 to 1.0 and the
                // lamp alpha from 46 up to 115; coerceIn keeps it a valid alpha.
                val lamp = ((115f * flick).toInt()).coerceIn(0, 255)
                // Fades from the lamp color at that alpha to fully transparent at radius w/2;
                // CLAMP keeps everything beyond that radius transparent.
                p.shader = RadialGradient(w * 0.82f, h * 0.15f, w * 0.5f,
                    ColorUtils.setAlphaComponent(0xFFFFE2AA.toInt(), lamp), 0, Shader.TileMode.CLAMP)
                // The shader is dropped so later fills use p.color; otherwise the gradient would
                // keep painting every shape.
                cv.drawRect(0f, 0f, w, h, p); p.shader = null
                // broad diagonal light streaks
                p.color = 0x10FFFFFF
                // Starting at -h lets bands that drop by h/2 across the width still cover the top.
                // Stepping 0.16h up to 2h gives 19 parallelograms, each 0.07h thick.
                var gy = -h
                while (gy < h * 2f) {
                    path.reset(); path.moveTo(0f, gy); path.lineTo(w, gy + h * 0.5f)
                    path.lineTo(w, gy + h * 0.57f); path.lineTo(0f, gy + h * 0.07f); path.close()
                    cv.drawPath(path, p); gy += h * 0.16f
                }
                // rain — fast sparse diagonal streaks
                p.color = 0x59DCE1EB; p.strokeWidth = kotlin.math.max(1f, w / 640f)
                // The 50 drops keep fixed x positions and speeds from rnd(i); only their fall
                // depends on t.
                for (i in 0 until 50) {
                    val sx = rnd(i) * w
                    // Speed is (rnd+0.3)*0.25 px per ms, and the wrap puts y in [-0.2h, 1.1h).
                    // With h=100, t=1000, rnd(i+7)=0.5 and rnd(i+3)=0.1: 200+30=230, 230%130=100,
                    // minus 20 gives y=80.
                    val y = ((rnd(i + 7) + 0.3f) * t * 0.25f + rnd(i + 3) * h * 3f) % (h * 1.3f) - h * 0.2f
                    // Each streak leans left by 0.4% of the width and spans 12% of the height.
                    cv.drawLine(sx, y, sx - w * 0.004f, y + h * 0.12f, p)
                }
                return true
            }
            "vhs" -> {
                // A vertical gradient down the banner height.
                p.shader = LinearGradient(0f, 0f, 0f, h, 0xFF3A0A0F.toInt(), 0xFF0A0303.toInt(), Shader.TileMode.CLAMP)
                cv.drawRect(0f, 0f, w, h, p); p.shader = null
                // noise specks — quantized ~50ms so they stutter like VHS
                val q = (t / 50f).toInt()
                // q steps every 50 ms, so the 160 specks jump to new places only on those steps.
                // Every third speck is tinted, with alpha between 40 and 100.
                for (j in 0 until 160) {
                    p.color = ColorUtils.setAlphaComponent(if (j % 3 == 0) 0xFFFF9090.toInt() else 0xFFFFFFFF.toInt(),
                        (40 + rnd(j * 3 + q) * 60).toInt())
                    // Seeding with q*1000 gives a fresh set of specks per step. The +500 keeps the
                    // y seeds apart from the x seeds, and each speck is 2 by 1.5 px.
                    cv.drawRect(rnd(q * 1000 + j) * w, rnd(q * 1000 + j + 500) * h, rnd(q * 1000 + j) * w + 2f, rnd(q * 1000 + j + 500) * h + 1.5f, p)
                }
                // travelling transparent tracking band
                val by = (t / 14f % (h * 1.6f)) - h * 0.3f
                // The band moves 1 px per 14 ms through [-0.3h, 1.3h). With h=100 and t=1400:
                // 100%160=100, minus 30 gives by=70.
                p.color = 0x2EFFFFFF; cv.drawRect(0f, by, w, by + h * 0.08f, p)
                // A thin tinted line sits just under the band and starts 2% in from the left.
                p.color = 0x40FF283C; cv.drawRect(w * 0.02f, by + h * 0.09f, w, by + h * 0.11f, p)
                // REC pip blinking
                if ((t / 600f).toInt() % 2 == 0) { p.color = 0xFFFF2A2A.toInt(); cv.drawCircle(w - h * 0.16f, h * 0.2f, h * 0.06f, p) }
                return true
            }
            "sakura" -> {
                // A diagonal gradient from the top-left corner to the bottom-right.
                p.shader = LinearGradient(0f, 0f, w, h, 0xFF2A0F3D.toInt(), 0xFF0F2A44.toInt(), Shader.TileMode.CLAMP)
                cv.drawRect(0f, 0f, w, h, p); p.shader = null
                // light rays fanning out from beyond the right edge
                cv.save(); cv.translate(w * 1.05f, h * 0.5f)
                // The origin sits just past the right edge, so rays of any angle fan in from
                // there. Each starts 0.05w from the origin and reaches 0.4w to 1.2w.
                for (i in 0 until 50) {
                    val ang = rnd(i) * Math.PI * 2; val dist = (0.4f + rnd(i + 9) * 0.8f) * w
                    // rise cycles every 900 ms, offset per ray. The alpha 20+30*sin(rise*π) swells
                    // from 20 to 50 and back, with no jump where the cycle wraps.
                    val rise = ((t / 900f + rnd(i + 4)) % 1f)
                    p.color = ColorUtils.setAlphaComponent(0xFFFFFFFF.toInt(), (20 + 30 * Math.sin(rise * Math.PI)).toInt())
                    p.strokeWidth = 1f + rnd(i) * 2f
                    cv.drawLine((Math.cos(ang) * w * 0.05).toFloat(), (Math.sin(ang) * w * 0.05).toFloat(),
                        (Math.cos(ang) * dist).toFloat(), (Math.sin(ang) * dist).toFloat(), p)
                }
                // Undoes the translate before the petals, which use banner coordinates.
                cv.restore()
                // tumbling petals
                for (i in 0 until 22) {
                    // Each petal crosses the banner once per 5 to 9 seconds.
                    val dur = 5000f + rnd(i) * 4000f
                    val phase = ((t / dur) + rnd(i + 2)) % 1f
                    // x runs from 1.1w at phase 0 to -0.2w at phase 1, so petals enter and leave
                    // off-screen. Phase 0.5 gives 0.45w.
                    val x = w * (1.1f - phase * 1.3f)
                    // Petals bob by up to 8% of the height, one full swing per about 3.1 s (2π·500
                    // ms).
                    val y = rnd(i + 5) * h + Math.sin(t / 500.0 + i).toFloat() * h * 0.08f
                    // Each petal spins 1 degree per 12 ms, offset 40 degrees per index.
                    val rot = (t / 12f + i * 40f) % 360f
                    val s = h * (0.035f + rnd(i + 8) * 0.03f)
                    // Moving the origin to the petal centre lets the oval be defined around 0,0
                    // and rotate in place.
                    cv.save(); cv.translate(x, y); cv.rotate(rot)
                    p.color = if (i % 3 == 0) 0xFFFF7AB8.toInt() else 0xFFFFB3D6.toInt()
                    // The oval is 2s wide and 1.2s tall before rotation.
                    tmp.set(-s, -s * 0.6f, s, s * 0.6f); cv.drawOval(tmp, p); cv.restore()
                }
                return true
            }
            "marquee" -> {
                // A vertical gradient down the banner height.
                p.shader = LinearGradient(0f, 0f, 0f, h, 0xFF3A0A0F.toInt(), 0xFF140605.toInt(), Shader.TileMode.CLAMP)
                cv.drawRect(0f, 0f, w, h, p); p.shader = null
                // frame plus bulbs lining its perimeter that chase around
                val inset = h * 0.12f; p.style = Paint.Style.STROKE
                // The frame is stroked at 3% of the height.
                p.strokeWidth = h * 0.03f; p.color = 0xFFC98A2B.toInt()
                // Style goes back to FILL so the bulbs are solid discs.
                cv.drawRect(inset, inset, w - inset, h - inset, p); p.style = Paint.Style.FILL
                // Bulb spacing along every edge.
                val gap = h * 0.11f
                // A flat list of coordinates: even indexes hold x and odd indexes hold the
                // matching y.
                val bulbs = ArrayList<Float>()
                // Walks the top edge left to right. The next three loops take the right, bottom
                // and left edges, so the bulbs run clockwise and the chase travels around the
                // frame.
                var by = inset; while (by < w - inset) { bulbs.add(by); bulbs.add(inset); by += gap }
                var bx = inset; while (bx < h - inset) { bulbs.add(w - inset); bulbs.add(bx); bx += gap }
                var rx = w - inset; while (rx > inset) { bulbs.add(rx); bulbs.add(h - inset); rx -= gap }
                var ry = h - inset; while (ry > inset) { bulbs.add(inset); bulbs.add(ry); ry -= gap }
                // The lit pattern advances one bulb every 120 ms.
                val offset = (t / 120f).toInt()
                var idx = 0
                while (idx < bulbs.size) {
                    // idx/2 is the bulb number. Every third bulb is lit, shifted by offset; with
                    // offset 1, bulbs 2, 5, 8 and so on are lit.
                    val hot = (idx / 2 + offset) % 3 == 0
                    // The translucent halo is drawn first so the bulb core sits on top of it.
                    if (hot) { p.color = 0x66FFD45A; cv.drawCircle(bulbs[idx], bulbs[idx + 1], h * 0.07f, p) }
                    p.color = if (hot) 0xFFFFF3C4.toInt() else 0xFF6B4A12.toInt()
                    cv.drawCircle(bulbs[idx], bulbs[idx + 1], h * 0.035f, p)
                    idx += 2
                }
                return true
            }
            "film35" -> {
                // Dark margins first, then the film strip band from 6% to 94% of the height.
                p.color = 0xFF120C08.toInt(); cv.drawRect(0f, 0f, w, h, p)
                p.color = 0xFF1D1712.toInt()
                cv.drawRect(0f, h * 0.06f, w, h * 0.94f, p)
                // film frames sliding horizontally, brightness breathing per frame
                val slide = t / 12f % (h * 0.9f)
                // Frames repeat every 0.9h and slide wraps at the same pitch, so the strip loops
                // without a jump. With h=100 and t=600, slide=50%90=50 and fx starts at -50.
                var fx = -slide
                while (fx < w + h * 0.9f) {
                    val phase = t / 60.0
                    // Brightness ranges from 0.4 to 1.0. Adding fx in pixels to the phase gives
                    // each frame a different pulse.
                    val gain = (0.7f + 0.3f * Math.sin(phase + fx).toFloat())
                    // A new gradient is made per frame because its coordinates follow fx.
                    p.shader = LinearGradient(fx, 0f, fx + h * 0.8f, h,
                        ColorUtils.setAlphaComponent(0xFFC98A2B.toInt(), (140 * gain).toInt()),
                        ColorUtils.setAlphaComponent(0xFFB0141E.toInt(), (115 * gain).toInt()), Shader.TileMode.CLAMP)
                    cv.drawRect(fx + h * 0.05f, h * 0.22f, fx + h * 0.83f, h * 0.78f, p)
                    fx += h * 0.9f
                }
                // Cleared so the sprocket holes use the plain color.
                p.shader = null
                // sprocket holes top + bottom
                p.color = 0xFF0B0806.toInt()
                // Holes repeat every 0.15h and use the same slide, so they move with the frames
                // and wrap at their own pitch.
                val holes = h * 0.15f; var sx = -(slide % holes)
                while (sx < w) {
                    cv.drawRect(sx, h * 0.09f, sx + h * 0.08f, h * 0.16f, p)
                    cv.drawRect(sx, h * 0.84f, sx + h * 0.08f, h * 0.91f, p)
                    sx += holes
                }
                return true
            }
            "projector" -> {
                // A dark base fill under the light cone.
                p.color = 0xFF0B0806.toInt(); cv.drawRect(0f, 0f, w, h, p)
                // projector light cone from the left edge
                path.reset(); path.moveTo(0f, h * 0.42f); path.lineTo(w, -h * 0.1f)
                // The cone is a quadrilateral, narrow at the left (0.42h to 0.58h) and wider than
                // the banner at the right.
                path.lineTo(w, h * 1.1f); path.lineTo(0f, h * 0.58f); path.close()
                // The light fades horizontally from bright at the lens to nearly clear at the
                // right edge.
                p.shader = LinearGradient(0f, 0f, w, 0f, 0x8CFFE6AA.toInt(), 0x0AFFE6AA, Shader.TileMode.CLAMP)
                cv.drawPath(path, p); p.shader = null
                // slow drifting warm dust inside the cone
                cv.save(); cv.clipPath(path)
                // The 60 dust specks are clipped to the cone path, so they show only inside the
                // beam.
                for (j in 0 until 60) {
                    // Drift speed is 0.3*(rnd-0.3) px per ms, between about -0.09 and 0.21, so
                    // some specks move left. % w then keeps the sign, and negatives are wrapped
                    // when drawn.
                    val bxI = (rnd(j) * w + t * 0.3f * (rnd(j + 1) - 0.3f)) % w
                    // Adding h before the second % maps values pushed negative by the sine back
                    // into [0, h).
                    val byI = ((rnd(j + 2) * h + Math.sin(t / 1500.0 + j).toFloat() * h * 0.1f) % h + h) % h
                    p.color = ColorUtils.setAlphaComponent(0xFFFFF0D2.toInt(), (80 + 120 * rnd(j + 3)).toInt())
                    cv.drawCircle(if (bxI < 0) bxI + w else bxI, byI, 0.8f + rnd(j + 4) * 1.8f, p)
                }
                // Removes the clip before the lens is drawn at the edge.
                cv.restore()
                // The lens disc sits at the cone's apex on the left edge.
                p.color = 0xFFE9B949.toInt(); cv.drawCircle(0f, h * 0.5f, h * 0.1f, p)
                return true
            }
            "flood" -> {
                // swaying floodlights over a field, camera flashes in the stands
                p.shader = LinearGradient(0f, 0f, 0f, h,
                    intArrayOf(0xFF050A1A.toInt(), 0xFF0B1630.toInt(), 0xFF0F5A2A.toInt(), 0xFF0A3A1C.toInt()),
                    floatArrayOf(0f, 0.62f, 0.62f, 1f), Shader.TileMode.CLAMP)
                // Fills the sky-and-field gradient; the repeated 0.62 stop makes a hard horizon.
                cv.drawRect(0f, 0f, w, h, p); p.shader = null
                // Two lamps, at 12% and 88% of the width.
                for (bi in 0 until 2) {
                    val xp = if (bi == 0) 0.12f else 0.88f
                    // The two beams sway ±20 degrees in opposite directions, one cycle per about
                    // 11.3 s (2π·1800 ms).
                    val sway = kotlin.math.sin(t / 1800.0 + bi).toFloat() * 20f * (if (bi == 0) 1f else -1f)
                    // Rotating about the lamp head makes the beam pivot there.
                    cv.save(); cv.translate(w * xp, h * 0.12f); cv.rotate(sway)
                    // A triangle from the lamp head to a 0.6w-wide base below the banner.
                    path.reset(); path.moveTo(-4f, 0f); path.lineTo(w * 0.3f, h * 1.1f); path.lineTo(-w * 0.3f, h * 1.1f); path.close()
                    p.shader = LinearGradient(0f, 0f, 0f, h, 0x73F0F8FF, 0x00F0F8FF, Shader.TileMode.CLAMP)
                    // Restore before the bulbs so they are drawn unrotated.
                    cv.drawPath(path, p); p.shader = null; cv.restore()
                    p.color = 0xFFFFFFFF.toInt()
                    // Four white bulbs, 4 px apart, across the lamp head.
                    for (s in 0 until 4) cv.drawCircle(w * xp - 6f + s * 4f, h * 0.1f, 2.4f, p)
                }
                // The stands band is drawn over the lower part of the beams.
                p.color = 0xFF1A1F2E.toInt(); cv.drawRect(0f, h * 0.5f, w, h * 0.62f, p)
                // The flash pattern changes every 150 ms.
                val crowdT = (t / 150f).toInt()
                p.color = 0xFFFFFFFF.toInt()
                // Positions stay fixed through rnd(i); each of the 40 spots flashes when
                // rnd(i+crowdT) exceeds 0.9, roughly one spot in ten per tick.
                for (i in 0 until 40) { if (rnd(i + crowdT) > 0.9f) cv.drawRect(rnd(i) * w, h * 0.52f + rnd(i + 1) * h * 0.08f, rnd(i) * w + 2f, h * 0.52f + rnd(i + 1) * h * 0.08f + 2f, p) }
                return true
            }
            "truckart" -> {
                // unit scales the pattern to the banner height.
                p.color = 0xFF0E2A2A.toInt(); cv.drawRect(0f, 0f, w, h, p)
                val unit = h / 10f
                // bands: red triangles along the top, gold along the bottom
                var ix = 0f
                // Each step is 2 units wide. Red triangles point down from the top and gold ones
                // point up from the bottom, each 1.4 units deep.
                while (ix < w) {
                    p.color = 0xFFD81F2A.toInt(); path.reset(); path.moveTo(ix, 0f); path.lineTo(ix + unit, unit * 1.4f); path.lineTo(ix + unit * 2f, 0f); path.close(); cv.drawPath(path, p)
                    p.color = 0xFFE9B949.toInt(); path.reset(); path.moveTo(ix, h); path.lineTo(ix + unit, h - unit * 1.4f); path.lineTo(ix + unit * 2f, h); path.close(); cv.drawPath(path, p)
                    ix += unit * 2f
                }
                // rotating six-petal flowers with teal hubs, petal color alternating per flower
                var k = unit; var n = 0
                // Flowers start one unit in and repeat every 3.4 units. Each whole flower turns 1
                // degree per 50 ms.
                while (k < w) {
                    cv.save(); cv.translate(k, h / 2f); cv.rotate(t / 50f % 360f)
                    // Each petal adds 60 degrees, so six petals close the circle. Each oval runs
                    // from the hub outward 1.8 units, and n alternates the color per flower.
                    repeat(6) { cv.rotate(60f); p.color = if (n % 2 == 0) 0xFFFF5A7A.toInt() else 0xFFFFCF4A.toInt(); tmp.set(-unit * 0.45f, 0f, unit * 0.45f, unit * 1.8f); cv.drawOval(tmp, p) }
                    // The hub is drawn after the petals and covers their inner ends.
                    p.color = 0xFF1B8A7A.toInt(); cv.drawCircle(0f, 0f, unit * 0.5f, p)
                    cv.restore(); k += unit * 3.4f; n++
                }
                return true
            }
        }
        // No branch matched; p has been reset but nothing was drawn.
        return false
    }

    /**
     * Avatar RING drawn around the avatar inside [box], using [ring] for strokes and [fill] for dots.
     * Returns false for unknown styles; otherwise leaves [ring] with color 0 and returns true.
     */
    fun ring(cv: Canvas, look: String, box: RectF, ring: Paint, fill: Paint,
             w: Float, h: Float, d: Float, t: Float): Boolean {
        // cx and cy are the centre of the w by h area and rGap is half the box width. Dots and
        // rays are placed with these, so they sit on the box outline when the box is centred in
        // that area.
        val cx = w / 2f; val cy = h / 2f; val rGap = box.width() / 2f
        when (look) {
            "reel" -> {
                // spinning reel with six sprocket holes
                cv.save(); cv.rotate(t / 15f % 360f, cx, cy)
                // The canvas turns 1 degree per 15 ms about the centre, carrying the outline and
                // holes with it.
                ring.color = 0xFFC9C9D6.toInt(); ring.strokeWidth = d * 3.4f; cv.drawOval(box, ring)
                fill.color = 0xFF0D0A08.toInt()
                // Six dark holes, 60 degrees apart, sit on the ring's stroke.
                for (s in 0 until 6) { val a = Math.toRadians(s * 60.0); cv.drawCircle(cx + (Math.cos(a) * rGap).toFloat(), cy + (Math.sin(a) * rGap).toFloat(), d * 1.1f, fill) }
                // Undoes the rotation.
                cv.restore()
            }
            "clap" -> {
                // clapper stripes + one shockwave ring at the start of each cycle
                val len = 1600f; val tt = (t % len) / len
                // Sixteen 22.5-degree arcs, alternating in color, close the circle.
                ring.strokeWidth = d * 3.2f
                // alternating black/cream segments
                for (s in 0 until 16) { ring.color = if (s % 2 == 0) 0xFF111111.toInt() else 0xFFF4EAD8.toInt(); cv.drawArc(box, s * 22.5f, 22.5f, false, ring) }
                // fading impact ring during the first 20% of the cycle
                if (tt < 0.2f) {
                    // k falls from 1 to 0 over the first 20% of the 1600 ms cycle, which is 320
                    // ms. At tt=0.1, k=0.5 and the alpha is 127.
                    val k = 1f - tt * 5f
                    ring.color = ColorUtils.setAlphaComponent(0xFFE9B949.toInt(), (255f * k).toInt())
                    ring.strokeWidth = d * 1.2f
                    // The impact ring grows outward by up to 0.08·rGap; at tt=0.1 the pad is
                    // 0.04·rGap.
                    val pad = rGap * tt * 0.4f
                    // A new RectF is built for each frame the impact ring shows.
                    cv.drawOval(RectF(box.left - pad, box.top - pad, box.right + pad, box.bottom + pad), ring)
                }
            }
            "leader" -> {
                // static ring with a glowing arc that grows from the top three times per 3s
                ring.strokeWidth = d * 2.6f; ring.color = 0xFF6B4A12.toInt(); cv.drawOval(box, ring)
                // The glowing arc is drawn over the dim base ring.
                ring.color = 0xFFE9B949.toInt()
                // The shadow gives the arc its glow.
                ring.setShadowLayer(d * 3f, 0f, 0f, 0xFFE9B949.toInt())
                // (t%3000)/3000 is in [0,1); times 3 and %1 makes three 1-second sweeps per 3 s.
                // At t=1500: 0.5·3=1.5, %1 gives 0.5, which is 180 degrees.
                val a = (t % 3000f) / 3000f * 3f % 1f * 360f
                // Starts at -90 degrees, the top, and grows clockwise.
                cv.drawArc(box, -90f, a, false, ring)
                // Cleared so the glow does not stay on the caller's paint.
                ring.clearShadowLayer()
            }
            "eclipse" -> {
                // corona rays breathing in/out + glowing edge ring
                for (s in 0 until 36) {
                    // 36 rays, 10 degrees apart, turn one full circle about every 25 s (2π·4000
                    // ms).
                    val ang = s / 36.0 * Math.PI * 2 + t / 4000.0
                    // Ray ends move between 0.98 and 1.14 of rGap. The s*1.7 phase keeps
                    // neighbouring rays out of step.
                    val len2 = rGap * (1.06f + (Math.sin(t / 300.0 + s * 1.7)).toFloat() * 0.08f)
                    // Every third ray is a lighter tone.
                    ring.color = if (s % 3 == 0) 0xB3FFA028.toInt() else 0xB3FF7828.toInt()
                    ring.strokeWidth = d * 1.2f
                    cv.drawLine(cx + (Math.cos(ang) * rGap).toFloat(), cy + (Math.sin(ang) * rGap).toFloat(),
                        cx + (Math.cos(ang) * len2).toFloat(), cy + (Math.sin(ang) * len2).toFloat(), ring)
                }
                ring.color = 0xFFFFCF4A.toInt(); ring.strokeWidth = d * 2.2f
                // The glow shadow is set for this outline and cleared right after it.
                ring.setShadowLayer(d * 5f, 0f, 0f, 0xFFFF8A2B.toInt()); cv.drawOval(box, ring); ring.clearShadowLayer()
            }
            "sign" -> {
                // neon sign ring that goes dark on two of every 23 ticks (~90ms each)
                val s6 = (t / 90f).toInt() % 23; val sOn = s6 != 0 && s6 != 2
                // Dark on ticks 0 and 2 of each 23-tick cycle, and lit otherwise.
                ring.color = if (sOn) 0xFFFF3346.toInt() else 0xFF4A1016.toInt(); ring.strokeWidth = d * 2.6f
                // Glow only while lit; the clear below runs either way.
                if (sOn) ring.setShadowLayer(d * 6f, 0f, 0f, 0xFFFF3346.toInt())
                cv.drawOval(box, ring); ring.clearShadowLayer()
            }
            "seam" -> {
                // thick ring with slowly turning slanted stitches
                ring.strokeWidth = d * 3.6f; ring.color = 0xFF9B1B2A.toInt(); cv.drawOval(box, ring)
                // Thin stitches are drawn across the thick ring.
                ring.color = 0xFFF4EAD8.toInt(); ring.strokeWidth = d * 0.9f
                for (s in 0 until 28) {
                    // 28 stitches turn one full circle about every 31 s (2π·5000 ms).
                    val a = s / 28.0 * Math.PI * 2 + t / 5000.0
                    // Each stitch runs from inside the stroke to outside it. The outer end is 0.08
                    // rad further round, which slants it.
                    cv.drawLine(cx + (Math.cos(a) * (rGap - d * 1.2f)).toFloat(), cy + (Math.sin(a) * (rGap - d * 1.2f)).toFloat(),
                        cx + (Math.cos(a + 0.08) * (rGap + d * 1.2f)).toFloat(), cy + (Math.sin(a + 0.08) * (rGap + d * 1.2f)).toFloat(), ring)
                }
            }
            "bloom" -> {
                // rotating ring of petals in red / gold / teal
                cv.save(); cv.rotate(t / 30f % 360f, cx, cy)
                // 12 petals, 30 degrees apart.
                for (s in 0 until 12) {
                    val ang = Math.toRadians(s * 30.0)
                    // Colors cycle red, gold and teal by index.
                    fill.color = when (s % 3) { 0 -> 0xFFD81F2A.toInt(); 1 -> 0xFFE9B949.toInt(); else -> 0xFF1B8A7A.toInt() }
                    val mx = cx + (Math.cos(ang) * rGap).toFloat(); val my = cy + (Math.sin(ang) * rGap).toFloat()
                    // Rotating by 90 plus the petal angle about its centre points the oval's long,
                    // vertical axis along the radius.
                    cv.save(); cv.rotate(90f + s * 30f, mx, my)
                    // Each petal is 3.2d wide and 5.6d long.
                    tmp.set(mx - d * 1.6f, my - d * 2.8f, mx + d * 1.6f, my + d * 2.8f); cv.drawOval(tmp, fill); cv.restore()
                }
                // Undoes the whole-ring rotation.
                cv.restore()
            }
            "carpet" -> {
                // red carpet ring with flashbulbs that re-roll every 180ms
                ring.color = 0xFF9B1B2A.toInt(); ring.strokeWidth = d * 2.6f; cv.drawOval(box, ring)
                // Bulbs use fill with a white glow.
                fill.color = 0xFFFFFFFF.toInt()
                // Bulbs re-roll every 180 ms.
                val bq = (t / 180f).toInt()
                // Each of 8 slots lights when rnd exceeds 0.75, about one in four per tick. The
                // angle rnd·7 rad is a little over one turn, so the positions wrap.
                for (s in 0 until 8) {
                    if (rnd(s * 5 + bq) > 0.75f) {
                        val ang = rnd(s * 5 + bq + 1) * 7.0
                        val bx = cx + (Math.cos(ang) * rGap).toFloat(); val by = cy + (Math.sin(ang) * rGap).toFloat()
                        // The glow is set and cleared around each bulb.
                        fill.setShadowLayer(d * 4f, 0f, 0f, 0xFFFFFFFF.toInt())
                        cv.drawCircle(bx, by, d * 1.4f, fill)
                        fill.clearShadowLayer()
                    }
                }
            }
            else -> return false
        }
        // Only ring's color is reset here; the stroke width and fill's color keep what the branch
        // set.
        ring.color = 0
        return true
    }

    /** True for bubble styles with a light backing, whose text should be drawn dark. */
    fun darkText(style: String) = style == "ticket" || style == "script"

    /**
     * Gift BUBBLE template drawn as the pill behind a gift card.
     * [box] is the pill bounds, [rad] its corner radius. Returns false for unknown styles
     * so the caller can fall back to the plain pill.
     */
    fun bubble(cv: Canvas, style: String, box: RectF, rad: Float, w: Float, h: Float, u: Float, t: Float): Boolean {
        // Clears the shared paint; bubble branches, like banner's, set only what they need.
        fresh()
        when (style) {
            "ticket" -> {
                // A gold pill with corners at 0.6 of rad.
                p.color = 0xFFE9B949.toInt()
                cv.drawRoundRect(box, rad * 0.6f, rad * 0.6f, p)
                // Dark discs centred on the top and bottom edges at 80% of the width cut the
                // ticket notches.
                p.color = 0xFF0B0806.toInt()
                cv.drawCircle(w * 0.8f, 0f, u * 5f, p); cv.drawCircle(w * 0.8f, h, u * 5f, p)  // punches
                // Dashes are 3u long with 3u gaps. The effect is removed after the line so later
                // draws stay solid.
                p.color = 0xFF5A3D05.toInt(); p.strokeWidth = u; p.pathEffect = DashPathEffect(floatArrayOf(u * 3f, u * 3f), 0f)
                cv.drawLine(w * 0.8f, u * 6f, w * 0.8f, h - u * 6f, p); p.pathEffect = null
                return true
            }
            "script" -> {
                // A cream sheet with corners at half of rad.
                p.color = 0xFFF3EAD6.toInt(); cv.drawRoundRect(box, rad * 0.5f, rad * 0.5f, p)
                p.color = 0x22000000  // ruled lines
                // Five lines at h/6 steps, inset 6u from each side.
                for (i in 1 until 6) { val ly = i * h / 6f; cv.drawLine(u * 6f, ly, w - u * 6f, ly, p) }
                // A vertical rule 9u in, across the full height.
                p.color = 0xFFC1121F.toInt(); cv.drawLine(u * 9f, 0f, u * 9f, h, p)  // margin rule
                return true
            }
            "subtitle" -> {
                // Uses a fixed 4u corner radius instead of rad.
                p.color = 0xE6000000.toInt(); val r = u * 4f
                cv.drawRoundRect(box, r, r, p)
                // The underline bar is inset by that radius.
                p.color = 0xFFFFE14D.toInt(); cv.drawRect(r, h - u * 2.5f, w - r, h - u * 1.5f, p)  // underline bar
                return true
            }
            "velvet" -> {
                // A vertical gradient over the pill height.
                p.shader = LinearGradient(0f, 0f, 0f, h, 0xFF7A1018.toInt(), 0xFF3A070C.toInt(), Shader.TileMode.CLAMP)
                cv.drawRoundRect(box, rad, rad, p); p.shader = null
                // An inner dashed border, inset 2.5u, in gold.
                p.style = Paint.Style.STROKE; p.strokeWidth = u * 1.6f; p.color = 0xFFE9B949.toInt()
                // The phase moves one unit per 60 ms. With a 9u dash pattern this repeats every
                // 9u, so the dashes crawl along the border.
                p.pathEffect = DashPathEffect(floatArrayOf(u * 6f, u * 3f), -t / 60f)  // marching ants
                cv.drawRoundRect(RectF(u * 2.5f, u * 2.5f, w - u * 2.5f, h - u * 2.5f), rad * 0.85f, rad * 0.85f, p)
                // Cleared so the dash does not carry over to later draws.
                p.pathEffect = null
                return true
            }
            "popcorn" -> {
                // Stripes of width 10u alternate in color until they pass the right edge.
                var bx = 0f; var i = 0; val pw = u * 10f
                while (bx < w) {
                    p.color = if (i % 2 == 0) 0xFFD81F2A.toInt() else 0xFFF4EAD8.toInt()
                    cv.drawRect(bx, 0f, bx + pw, h, p); bx += pw; i++
                }
                // A translucent dark layer over all the stripes.
                p.color = 0xA6140404.toInt(); cv.drawRect(0f, 0f, w, h, p)  // dark wash
                p.color = 0xFFFFE9A8.toInt()
                // Five kernels at 15%, 33%, 51%, 69% and 87% of the width, near the top.
                for (j in 0 until 5) cv.drawCircle(w * (0.15f + j * 0.18f), u * 1.5f, u * 2.6f, p)  // kernels
                return true
            }
            "premiere" -> {
                // A dark base pill under the moving light.
                p.color = 0xFF140F0B.toInt(); cv.drawRoundRect(box, rad, rad, p)
                // light sweep moving across the pill
                val sx2 = ((t / 8f) % (w * 1.6f)) - w * 0.3f
                // The glow centre moves 1 px per 8 ms through [-0.3w, 1.3w). With w=200 and t=800:
                // 100%320=100, minus 60 gives 40. The radius is at least 1, since RadialGradient
                // needs a positive radius.
                p.shader = RadialGradient(sx2, h / 2f, kotlin.math.max(h, 1f),
                    0x73FFE196, 0, Shader.TileMode.CLAMP)
                // The glow is drawn inside the same rounded rect, so it stays inside the pill
                // outline.
                cv.drawRoundRect(box, rad, rad, p); p.shader = null
                p.style = Paint.Style.STROKE; p.strokeWidth = u; p.color = 0xFF6B4A12.toInt()
                // The border is inset by half the stroke width, so all of it falls inside the
                // view.
                cv.drawRoundRect(RectF(u * 0.5f, u * 0.5f, w - u * 0.5f, h - u * 0.5f), rad, rad, p)
                return true
            }
            "rewind" -> {
                // A dark pill with corners at half of rad.
                p.color = 0xFF1A1020.toInt(); cv.drawRoundRect(box, rad * 0.5f, rad * 0.5f, p)
                // scanner line moving down
                val sy = ((t / 10f) % (h + u * 20f)) - u * 10f
                // A 3u scan band moves 1 px per 10 ms through [-10u, h+10u).
                p.color = 0x26FFFFFF; cv.drawRect(0f, sy, w, sy + u * 3f, p)
                // rewind double chevron
                p.color = 0xFF7FE0FF.toInt()
                // Two left-pointing triangles near the right edge; the second is shifted 4u
                // further left.
                path.reset(); path.moveTo(w - u * 6f, u * 4f); path.lineTo(w - u * 10f, u * 6.5f); path.lineTo(w - u * 6f, u * 9f); path.close(); cv.drawPath(path, p)
                path.reset(); path.moveTo(w - u * 10f, u * 4f); path.lineTo(w - u * 14f, u * 6.5f); path.lineTo(w - u * 10f, u * 9f); path.close(); cv.drawPath(path, p)
                return true
            }
            "truckart" -> {
                // A dark teal base under the triangles.
                p.color = 0xFF0E2A2A.toInt(); cv.drawRoundRect(box, rad, rad, p)
                // Triangles are 7u wide and start 4u in from the left.
                val unit = u * 7f; var kx = u * 4f; var n = 0
                // Stops 4u before the right edge. Top and bottom triangles are 4u deep and
                // alternate red and gold.
                while (kx < w - u * 4f) {
                    p.color = if (n % 2 == 0) 0xFFD81F2A.toInt() else 0xFFE9B949.toInt()
                    path.reset(); path.moveTo(kx, 0f); path.lineTo(kx + unit / 2f, u * 4f); path.lineTo(kx + unit, 0f); path.close(); cv.drawPath(path, p)
                    path.reset(); path.moveTo(kx, h); path.lineTo(kx + unit / 2f, h - u * 4f); path.lineTo(kx + unit, h); path.close(); cv.drawPath(path, p)
                    kx += unit; n++
                }
                return true
            }
        }
        // Unknown style: nothing is drawn, and the caller draws its fallback.
        return false
    }

    /**
     * Name text effect, read from [json]: {"fx":"neon|foil|credits|typewriter|glitch|ember|truck|chrome"}.
     * Static styles are applied once; animated ones run one looping ValueAnimator per TextView,
     * cancelled when the view is detached or nameFx is called again. With [lightPill] the
     * text is only reset.
     */
    private val running = WeakHashMap<TextView, ValueAnimator>()

    /**
     * Restores a plain state and reads fx, then applies a one-time restyle or starts a looping
     * animator that repaints the text each frame.
     */
    fun nameFx(tv: TextView, json: String, lightPill: Boolean) {
        // The old loop is cancelled first so two animators never write the same view's shader and
        // colors.
        running.remove(tv)?.cancel()
        // Clears any gradient left on the text paint by an earlier foil, ember, truck or chrome
        // effect.
        tv.paint.shader = null
        // Clears the letter spacing set by an earlier credits effect.
        tv.letterSpacing = 0f
        // An empty string skips parsing. Malformed JSON hits the catch, and a missing fx key gives
        // its default; all three yield an empty fx.
        val fx = try { if (json.isEmpty()) "" else JSONObject(json).optString("fx", "") } catch (_: Exception) { "" }
        // invalidate redraws the text with the cleared shader.
        if (fx.isEmpty() || lightPill) { tv.invalidate(); return }  // no effect or light pill → plain
        // density turns dp values into pixels for the glow radii and shadow offsets.
        val dp = tv.resources.displayMetrics.density
        when (fx) {  // static re-styles (no loop needed)
            "credits" -> { tv.letterSpacing = 0.18f; tv.typeface = Typeface.create("serif", Typeface.BOLD); tv.setTextColor(0xFFF4EAD8.toInt()) }
            "typewriter" -> { tv.typeface = Typeface.create("monospace", Typeface.BOLD); tv.setTextColor(0xFFF3EAD6.toInt()) }
            "chrome" -> {
                // vertical chrome gradient over the text height
                val tsz = tv.textSize
                // Runs top to bottom over 1.2 times the text size. The close stops at 0.48 and
                // 0.52 give a sharp light-to-dark band in the middle.
                tv.paint.shader = LinearGradient(0f, 0f, 0f, tsz * 1.2f, intArrayOf(
                    0xFFFFFFFF.toInt(), 0xFF9AA0AD.toInt(), 0xFF3A3F4A.toInt(), 0xFFD9DDE6.toInt()),
                    floatArrayOf(0f, 0.48f, 0.52f, 1f), Shader.TileMode.CLAMP)
                // Redraws so the new shader shows.
                tv.invalidate()
            }
            "neon", "foil", "glitch", "ember", "truck" -> {
                // One Matrix per animator, reused every frame to shift the gradient.
                val mat = Matrix()
                // The value runs from 0 to 1 each period; the period depends on the effect.
                val a = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = when (fx) { "neon" -> 4000L; "foil" -> 2600L; "ember" -> 3000L; "truck" -> 2000L; else -> 4000L }
                    // Loops until cancelled, either by the next nameFx call or once the view is no
                    // longer attached.
                    repeatCount = ValueAnimator.INFINITE
                    // When the view is detached, the listener removes its own map entry, but only
                    // if that entry is this animator, then cancels itself.
                    addUpdateListener { va ->
                        if (!tv.isAttachedToWindow) { if (running[tv] === va) running.remove(tv); va.cancel(); return@addUpdateListener }
                        // f is the fraction of the current period, from 0 to 1.
                        val f = va.animatedValue as Float
                        // Width of the whole text in pixels, at least 1, so the gradient widths
                        // below are never zero.
                        val w = kotlin.math.max(1f, tv.paint.measureText(tv.text.toString()))
                        when (fx) {
                            "neon" -> {  // goes dark on two of every 29 ticks (~90ms each)
                                // Ticks last 90 ms. Tick indexes 0 and 1 of every 29 are dark; a
                                // clock of 1 tick, for example, turns the light off.
                                val on = (System.currentTimeMillis() / 90 % 29).toInt() > 1
                                tv.setTextColor(if (on) 0xFFFF4FB8.toInt() else 0xFF4A1030.toInt())
                                // A 10 dp glow while lit and none while dark.
                                tv.setShadowLayer(if (on) 10 * dp else 0f, 0f, 0f, 0xFFFF4FB8.toInt())
                            }
                            "foil" -> {  // sliding gold foil sweep
                                // The gradient covers half the text width. MIRROR tiling repeats
                                // it every w.
                                val s = LinearGradient(0f, 0f, w * 0.5f, 0f, intArrayOf(
                                    0xFFA87A22.toInt(), 0xFFFFF6D0.toInt(), 0xFFA87A22.toInt()), null, Shader.TileMode.MIRROR)
                                // The shift grows from 0 to 2w per period, two whole repeats of w,
                                // so the loop restarts without a jump.
                                mat.setTranslate(f * w * 2f, 0f); s.setLocalMatrix(mat); tv.paint.shader = s
                            }
                            "glitch" -> {  // offset shadow whose side and color flip every 60ms,
                                // wider on one of every nine 120ms ticks
                                val shift = if (System.currentTimeMillis() / 120 % 9 == 0L) 3 * dp else 1 * dp
                                // Text color is set every frame; the shadow provides the offset
                                // copy.
                                tv.setTextColor(0xFFFFFFFF.toInt())
                                // A near-zero blur radius keeps the shadow sharp. Its side and
                                // color flip on each 60 ms parity.
                                tv.setShadowLayer(0.01f, if (System.currentTimeMillis() / 60 % 2 == 0L) shift else -shift, 0f,
                                    if (System.currentTimeMillis() / 60 % 2 == 0L) 0xCC00E5FF.toInt() else 0xCCFF2850.toInt())
                            }
                            "ember" -> {  // flowing red-orange gradient + orange glow
                                // Spans the whole text width; with MIRROR the pattern repeats
                                // every 2w.
                                val s = LinearGradient(0f, 0f, w, 0f, intArrayOf(
                                    0xFFFF2A2A.toInt(), 0xFFFFB02B.toInt(), 0xFFFF2A2A.toInt()), null, Shader.TileMode.MIRROR)
                                // The 0 to 2w shift matches one mirror period, so the flow loops
                                // seamlessly.
                                mat.setTranslate(f * w * 2f, 0f); s.setLocalMatrix(mat); tv.paint.shader = s
                                // A steady 6 dp glow under the moving gradient.
                                tv.setShadowLayer(6 * dp, 0f, 0f, 0xFFFF5A1A.toInt())
                            }
                            "truck" -> {  // marching four-color band (repeat tiling)
                                // Doubled stops make four hard bands, each w/8 wide, inside a w/2
                                // tile that REPEAT tiles across the text.
                                val s = LinearGradient(0f, 0f, w / 2f, 0f, intArrayOf(
                                    0xFFD81F2A.toInt(), 0xFFD81F2A.toInt(), 0xFFE9B949.toInt(), 0xFFE9B949.toInt(),
                                    0xFF1B8A7A.toInt(), 0xFF1B8A7A.toInt(), 0xFFFF5A7A.toInt(), 0xFFFF5A7A.toInt()),
                                    floatArrayOf(0f, 0.25f, 0.25f, 0.5f, 0.5f, 0.75f, 0.75f, 1f), Shader.TileMode.REPEAT)
                                // The shift runs 0 to w/2 per period, one tile, so the march loops
                                // without a jump.
                                mat.setTranslate(f * w / 2f, 0f); s.setLocalMatrix(mat); tv.paint.shader = s
                            }
                        }
                        // Redraws the text with the updated paint state.
                        tv.invalidate()
                    }
                }
                // Stored before start so the listener's identity check finds this animator.
                running[tv] = a; a.start()
            }
            else -> {}
        }
    }
}
