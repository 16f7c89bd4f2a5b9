package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.TextView
import kotlin.math.min
import kotlin.math.sin

/** A round seat avatar: a look-specific ring drawn around a filled disc (at 0.82 scale), which
 *  shows either the text or a photo, plus optional notches and a crown. [progress] ≥ 0 means
 *  this is the speaking turn — a progress ring is drawn instead of the look ring. */
class RingAvatar(ctx: Context) : TextView(ctx) {

    private var disc: Int = 0xFF555555.toInt()
    /** The seat's ring look ("" = no ring). */
    private var look: String = ""
    var notches: Int = 0
        set(value) { field = value; invalidate() }
    var crowned: Boolean = false
        set(value) { field = value; invalidate() }
    /** A photo that fills the disc instead of the text. */
    var photo: android.graphics.Bitmap? = null
        set(value) { field = value; invalidate() }
    /** 0..1 speaking-turn progress; -1 = not the speaker (look ring). */
    var progress: Float = -1f
        set(value) { field = value; invalidate() }

    // Cached shader rings (prism / sovereign) — created once on first draw.
    private var sweep: SweepGradient? = null
    private var sweep2: SweepGradient? = null
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val dash = DashPathEffect(floatArrayOf(ctx.resources.displayMetrics.density * 6,
                                                   ctx.resources.displayMetrics.density * 5), 0f)
    /**
     * Resolved lazily on first use. It falls back to the fixed gold when the attribute is missing
     * or does not resolve.
     */
    private val primary: Int by lazy {
        val id = resources.getIdentifier("colorPrimary", "attr", context.packageName)
        val tv = TypedValue()
        if (id != 0 && context.theme.resolveAttribute(id, tv, true)) tv.data else 0xFFF2B33D.toInt()
    }   // theme's colorPrimary, resolved once

    // Photo-in-disc draw state, reused across frames.
    private val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val photoRect = RectF()
    private val photoClip = Path()
    private val crownPath = Path()
    // Start of the animation clock, shared by every avatar so a rebuilt row keeps its ring's phase
    // and the millisecond count stays small enough for a Float.
    private companion object { val clockStart = System.nanoTime() }

    /** Apply a seat's look. [color] is the disc fill; [l] is the ring look. */
    fun setup(color: Int, l: String) { disc = color; this.look = l; invalidate() }

    /**
     * A no-op, so nothing can replace the drawn disc with a background.
     */
    override fun setBackground(background: Drawable?) {}   // backgrounds are ignored; the disc is drawn in onDraw

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val d = resources.displayMetrics.density
        // Milliseconds used as the animation clock. For example, prism turns t/12 degrees, a full
        // turn every 4.32s.
        val t = ((System.nanoTime() - clockStart) / 1_000_000).toFloat()
        var animated = false   // keep the ring animation alive only for the animated looks

        // Speaking turn → the progress ring (soft track + brand arc with glow) sweeps the turn.
        if (progress >= 0f) {
            val sw = 3 * d; ring.strokeWidth = sw; ring.shader = null; ring.pathEffect = null
            // Inset by half the stroke so the ring stays inside the view.
            box.set(sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f)
            ring.clearShadowLayer(); ring.color = 0x663A2E22
            canvas.drawOval(box, ring)
            ring.color = primary; ring.setShadowLayer(4 * d, 0f, 0f, primary)
            // Starts at the top (-90°). Progress above 1 clamps to a full circle.
            canvas.drawArc(box, -90f, progress.coerceIn(0f, 1f) * 360f, false, ring)
            ring.clearShadowLayer()
        } else // Look ring — some looks are delegated to LoungeCinema / LoungeSets;
               // [animated] tells us whether to keep the view ticking.
        if (look.isNotEmpty()) {
            // ring is shared across looks and frames, so the shader, dash and shadow left by a
            // previous look are cleared first.
            val sw = 3 * d; ring.strokeWidth = sw; ring.shader = null; ring.pathEffect = null
            ring.clearShadowLayer()
            box.set(sw / 2f, sw / 2f, w - sw / 2f, h - sw / 2f)
            // Paired with restore below, so look rotations do not turn the disc, notches or crown.
            canvas.save()

            animated = when (look) {
                "eclipse", "carpet", "leader", "clap", "reel", "seam", "sign", "bloom" ->
                    LoungeCinema.ring(canvas, look, box, ring, fill, w, h, d, t)
                "horror", "noir", "anime" ->
                    LoungeSets.ring(canvas, look, box, ring, fill, w, h, d, t)
                "prism" -> {   // rainbow prism ring, gently turning
                    // Built once from the view size at first draw, then reused from sweep.
                    val sg = sweep ?: SweepGradient(w / 2f, h / 2f, intArrayOf(
                        0xFFFF5555.toInt(), 0xFFFFDD55.toInt(), 0xFF55FF88.toInt(), 0xFF55CCFF.toInt(),
                        0xFFAA66FF.toInt(), 0xFFFF5555.toInt()), null).also { sweep = it }
                    ring.shader = sg; canvas.rotate((t / 12) % 360, w / 2, h / 2); true
                }
                "sovereign" -> {   // the glowing gold ring + a white comet orbiting around it
                    val sg = sweep2 ?: SweepGradient(w / 2f, h / 2f, intArrayOf(
                        0xFFFFD45A.toInt(), 0xFFFFFFFF.toInt(), 0xFFC98A2B.toInt(), 0xFFFFD45A.toInt()), null).also { sweep2 = it }
                    ring.shader = sg; ring.setShadowLayer(6 * d, 0f, 0f, 0x99FFD45A.toInt())
                    val c = t / 10; canvas.rotate(c % 360, w / 2, h / 2); canvas.drawOval(box, ring)
                    // The comet turns back 1.6 times the ring's angle, so relative to the view it
                    // drifts at -0.6c.
                    canvas.rotate(-(c * 1.6f) % 360, w / 2, h / 2)          // orbiting comet dot
                    fill.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(w / 2, 1.5f * d, 2.6f * d, fill)
                    // With colour 0 and no shader, the shared drawOval after this block draws
                    // nothing over the sovereign ring.
                    ring.shader = null; ring.clearShadowLayer(); ring.color = 0; true
                }
                "og"        -> { ring.color = 0xFFFF6A2B.toInt()
                                 // pulse swings between 0.2 and 1.0, a period of about 1.13s
                                 // (2π·180ms).
                                 val pulse = 0.6f + 0.4f * sin(t / 180.0).toFloat()
                                 ring.setShadowLayer(8 * d * pulse, 0f, 0f, 0xFFFF6A2B.toInt()); true }
                "pulse"     -> { // the brand ring breathing with an outer glow
                               val pulse = 0.6f + 0.4f * sin(t / 260.0).toFloat()
                               // Alpha is set after colour because setting the colour overwrites
                               // it.
                               ring.color = primary; ring.alpha = (255 * pulse).toInt()
                               ring.setShadowLayer(6 * d * pulse, 0f, 0f, primary); true }
                "orbit"     -> { ring.color = primary; ring.strokeWidth = 2 * d; ring.pathEffect = dash
                                 canvas.rotate((t / 25) % 360, w / 2, h / 2); true }
                "premium"   -> { ring.color = 0xFFFFC94D.toInt()   // solid warm-gold — steady
                                 ring.setShadowLayer(5 * d, 0f, 0f, 0x99FFC94D.toInt()); false }
                "crown"     -> { ring.color = 0xFFFFD45A.toInt()
                                 ring.setShadowLayer(5 * d, 0f, 0f, 0x99FFD45A.toInt()); false }
                "neon"      -> { ring.color = 0xFF44CCFF.toInt(); ring.strokeWidth = 2 * d
                                 ring.setShadowLayer(6 * d, 0f, 0f, 0xFF44CCFF.toInt()); false }   // solid — static
                "regular"   -> { ring.color = 0x66FFFFFF; ring.strokeWidth = 1.5f * d; false }
                else        -> { ring.color = primary; false }   // the steady brand ring, NO effects
            }
            canvas.drawOval(box, ring)
            canvas.restore()
        }

        // The disc, scaled to 0.82 of the ring.
        canvas.save()
        val cx = w / 2f; val cy = h / 2f; val s = 0.82f
        // Scaling is about the centre, so the disc radius is 0.82·min(w,h)/2. For example, a 100px
        // view gives a 41px disc radius.
        canvas.scale(s, s, cx, cy)
        fill.color = disc
        canvas.drawCircle(cx, cy, minOf(w, h) / 2f, fill)
        val ph = photo
        if (ph != null) {   // the photo, circle-clipped
            val r = minOf(w, h) / 2f
            photoRect.set(cx - r, cy - r, cx + r, cy + r)
            photoClip.reset()
            photoClip.addCircle(cx, cy, r, Path.Direction.CW)
            canvas.save(); canvas.clipPath(photoClip)
            canvas.drawBitmap(ph, null, photoRect, photoPaint)
            canvas.restore()
        } else super.onDraw(canvas)   // the centred text
        canvas.restore()

        // Notches: small dots on the ring.
        if (notches > 0) {
            fill.color = primary
            val r = min(w, h) / 2f - d * 1.6f
            // Fan centred on the top (-90°).
            val step = 15.0   // degrees between notches
            // Example: 3 notches sit at -105°, -90° and -75°.
            val startDeg = -90.0 + (0 - (notches - 1) / 2.0) * step
            for (i in 0 until notches) {
                val a = Math.toRadians(startDeg + i * step)
                canvas.drawCircle(cx + (r * kotlin.math.cos(a)).toFloat(),
                                  cy + (r * kotlin.math.sin(a)).toFloat(), d * 1.6f, fill)
            }
        }
        // Crown: a small gold crown with a dark outline resting on top of the seat.
        if (crowned) {
            // Example: a 100px view gives a crown 42px wide and about 26px tall, with side tips at
            // about 6.5px.
            val g = minOf(w, h) * 0.42f; val up = g * 0.62f
            val x0 = cx - g / 2; val x1 = cx + g / 2; val y0 = up * 0.25f; val y1 = up
            crownPath.reset()
            crownPath.moveTo(x0, y1); crownPath.lineTo(x0, y0)
            crownPath.lineTo(cx - g * 0.25f, y1 * 0.6f); crownPath.lineTo(cx, 0f)
            crownPath.lineTo(cx + g * 0.25f, y1 * 0.6f); crownPath.lineTo(x1, y0)
            crownPath.lineTo(x1, y1); crownPath.close()
            fill.color = 0xFF1A1305.toInt(); fill.style = Paint.Style.STROKE
            fill.strokeWidth = 2 * d; canvas.drawPath(crownPath, fill)            // dark outline
            // The style goes back to FILL because fill is reused next frame for the disc.
            fill.style = Paint.Style.FILL; fill.color = 0xFFFFD45A.toInt()
            fill.setShadowLayer(5 * d, 0f, 0f, 0xAAFFD45A.toInt())                // gold glow
            canvas.drawPath(crownPath, fill); fill.clearShadowLayer()
        }
        // Static looks schedule no further frames.
        if (animated) postInvalidateOnAnimation()   // keep ticking ONLY while an animated look runs
    }
}
