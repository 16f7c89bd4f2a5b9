/*
 * Builds row banners from a JSON description holding a style name, two colors, a corner radius and
 * an optional image key, and draws them inside a rounded clip. An image key starts one fetch per
 * instance through a shared byte cache on a worker thread. Decoding is posted back to the main
 * looper, and the decoded picture is drawn cover-scaled once it is ready. Until then, or with no
 * key, the style picks a procedural scene here or in LoungeCinema, driven by a time shared by
 * every banner. Animated styles ask for a redraw about every 40 ms unless the shared still flag is
 * set.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ImageDecoder
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache

import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

import org.json.JSONObject

// Draws a banner picture, or an animated scene chosen by style when there is no picture.

class BannerDrawable(
    private val style: String,
    private val ca: Int,
    private val cb: Int,
    private val rad: Float,
    private val img: String = ""
) : Drawable() {

    companion object {
        /**
         * Shared by all banners. When true, animated styles stop rescheduling their frame tick and
         * newly decoded animated images are not started, though ones already running keep going.
         * Volatile, so a write from any thread is seen when drawing.
         */
        @Volatile var still = false
        /**
         * Moves downloaded bytes from the worker thread back to the main thread, where decode sets
         * the fields that draw reads.
         */
        val ui = Handler(Looper.getMainLooper())
        // Scene time is counted from one start shared by every banner, so it stays small enough for
        // Float precision and a rebuilt row keeps its scene's phase.
        private val born = SystemClock.uptimeMillis()
        /**
         * Raw image bytes keyed by image key, with a budget of 8 MiB counted by array length
         * rather than by entries. While an entry stays cached, every banner with that key skips
         * the network. An entry larger than the whole budget is evicted at once.
         */
        val bytesCache = object : LruCache<String, ByteArray>(8 * 1024 * 1024) {
            override fun sizeOf(key: String, value: ByteArray): Int = value.size
        }
        /**
         * Never throws: an empty string, malformed JSON or an unparsable color leaves the
         * defaults, plus any fields already read. For example,
         * {"style":"deco","colors":["#112233","#445566"]} gives style deco with both colors
         * parsed. The colors are replaced only when the array has at least two entries, and extra
         * entries are ignored. r is the corner radius in pixels.
         */
        fun make(json: String, r: Int): BannerDrawable {
            if (json.length <= 0) return BannerDrawable("", 0xFF2A2A31.toInt(), 0xFF15151A.toInt(), r.toFloat(), "")
            var style = ""
            var ca = 0xFF2A2A31.toInt()
            var cb = 0xFF15151A.toInt()
            var img = ""
            try {
                val o = JSONObject(json)
                style = o.optString("style", "")
                img = o.optString("image", "")
                val arr = o.optJSONArray("colors")
                if (arr != null && arr.length() >= 2) {
                    ca = Color.parseColor(arr.optString(0))
                    cb = Color.parseColor(arr.optString(1))
                }
            } catch (e: Exception) {}
            return BannerDrawable(style, ca, cb, r.toFloat(), img)
        }
        /**
         * True only for style papercut, ink or holo; malformed JSON gives false. The image field
         * is not read, so a banner whose picture hides the scene still answers by its style.
         */
        fun light(json: String): Boolean {
            return try {
                val sty = JSONObject(json).optString("style", "")
                sty == "papercut" || sty == "ink" || sty == "holo"
            } catch (e: Exception) { false }
        }
    }

    /**
     * Set only below API 28; dr is set from API 28 up.
     */
    private var bmp: Bitmap? = null
    private var dr: Drawable? = null
    // Drawable keeps its callback only weakly, so it is held here as well.
    private var hold: Drawable.Callback? = null
    /**
     * Set on the first load call and never cleared, so each instance fetches at most once, even
     * when the download fails.
     */
    private var loading = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val clip = Path()
    private val box = RectF()

    /**
     * Only invalidates. The next draw schedules it again, so frames continue only while draw keeps
     * running.
     */
    private val tick = Runnable { invalidateSelf() }

    /**
     * Called from draw, so a cache hit decodes right away on the drawing thread. On a miss, a new
     * thread fetches the bytes; network errors and non-2xx statuses leave the banner on its scene
     * with no retry.
     */
    private fun load() {
        loading = true
        // The image key is appended to the path as is.
        val u = "https://control.streamapp.example/api/mobile/v1/banner/" + img
        val c = bytesCache.get(img)
        if (c != null) { decode(c); return }
        Thread {
            var b: ByteArray? = null
            var con: HttpURLConnection? = null
            try {
                con = URL(u).openConnection() as HttpURLConnection
                // Allows 15 s to connect and 20 s to read; a timeout lands in the catch and leaves
                // b null.
                con.connectTimeout = 15000; con.readTimeout = 20000
                if (con.responseCode in 200..299) b = con.inputStream.use { it.readBytes() }
            } catch (e: Exception) {} finally { con?.disconnect() }
            // An empty body is dropped. Bytes are cached before decoding, so a later banner with
            // the same key skips the network even if this decode fails.
            if (b != null && b.isNotEmpty()) { bytesCache.put(img, b); ui.post { decode(b) } }
        }.start()
    }

    /**
     * From API 28 up, ImageDecoder gives a drawable that may be animated; below that, only a still
     * bitmap is decoded. An exception leaves dr and bmp as they were, and invalidateSelf still
     * runs, so draw falls back to the scene.
     */
    private fun decode(d: ByteArray) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                val drw = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(d)))
                // Forwards the image's redraws and frame scheduling to this banner's own callback,
                // so an animated image advances through the host view.
                val cbk = object : Drawable.Callback {
                    override fun invalidateDrawable(w: Drawable) { invalidateSelf() }
                    override fun scheduleDrawable(w: Drawable, r: Runnable, t: Long) { scheduleSelf(r, t) }
                    override fun unscheduleDrawable(w: Drawable, r: Runnable) { unscheduleSelf(r) }
                }
                hold = cbk
                drw.callback = cbk
                if (drw is AnimatedImageDrawable) {
                    drw.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                    // With still set, the animation is left stopped and its current frame is
                    // drawn.
                    if (!still) drw.start()
                }
                dr = drw
            } else {
                // BitmapFactory returns null for bytes it cannot read, which drawImg treats as no
                // picture.
                bmp = BitmapFactory.decodeByteArray(d, 0, d.size)
            }
        } catch (e: Exception) {}
        invalidateSelf()
    }

    /**
     * Cover scaling takes the larger of the two ratios, so the picture fills both sides and the
     * overflow is cut by the rounded clip. For example, a 400x200 picture in a 300x120 banner
     * gives ratios 0.75 and 0.6. The scale is 0.75, giving 300x150, with 15 px cut at the top and
     * bottom. Returns false when nothing is decoded yet.
     */
    private fun drawImg(canvas: Canvas, w: Float, h: Float): Boolean {
        val d = dr
        val b = bmp
        val iw: Float
        val ih: Float
        if (d != null) { iw = d.intrinsicWidth.toFloat(); ih = d.intrinsicHeight.toFloat() }
        else if (b != null) { iw = b.width.toFloat(); ih = b.height.toFloat() }
        else return false
        // A drawable with no intrinsic size reports -1 and is not drawn.
        if (iw <= 0f || ih <= 0f) return false
        val s = maxOf(w / iw, h / ih)
        canvas.save()
        // Moves to the banner center, scales, then shifts back by half the picture, so the two
        // centers coincide.
        canvas.translate(w / 2f, h / 2f)
        canvas.scale(s, s)
        canvas.translate(-iw / 2f, -ih / 2f)
        if (d != null) { d.setBounds(0, 0, iw.toInt(), ih.toInt()); d.draw(canvas) }
        else if (b != null) canvas.drawBitmap(b, 0f, 0f, null)
        canvas.restore()
        return true
    }

    /**
     * Scenes call this before each shape so that shader, style, stroke and color do not carry
     * over. reset also clears anti-aliasing, hence the second assignment.
     */
    private fun fresh() { paint.reset(); paint.isAntiAlias = true }

    override fun draw(canvas: Canvas) {
        val r = bounds
        if (r.width() <= 0 || r.height() <= 0) return
        val w = r.width().toFloat()
        val h = r.height().toFloat()
        // One unit of s is a hundredth of the height; for example, a 240 px tall banner gives s =
        // 2.4, so strokes and spacing grow with height.
        val s = h / 100f
        // Milliseconds since born. Every scene derives its motion from this one value.
        val t = (SystemClock.uptimeMillis() - born).toFloat()
        canvas.save()
        // Scenes draw in local coordinates from 0,0 to w,h. The translation and rounded clip are
        // undone by the single restore on either exit.
        canvas.translate(r.left.toFloat(), r.top.toFloat())
        clip.reset(); box.set(0f, 0f, w, h)
        clip.addRoundRect(box, rad, rad, Path.Direction.CW)
        canvas.clipPath(clip)
        // Until the picture decodes, drawImg fails and the style scene is drawn in its place.
        // Afterwards the method returns early without scheduling tick, and any later frames come
        // from the image drawable's callback.
        if (img.length > 0) {
            if (!loading) load()
            if (drawImg(canvas, w, h)) { canvas.restore(); return }
        }
        // Eight styles pass their name on to LoungeCinema.banner. Any other style, including an
        // empty one, gets the diagonal ca-to-cb gradient.
        when (style) {
            "papercut" -> paper(canvas, w, h, t)
            "halftone" -> halftone(canvas, w, h, t, s)
            "deco" -> deco(canvas, w, h, t, s)
            "synthwave" -> synth(canvas, w, h, t, s)
            "prime" -> prime(canvas, w, h, t, s)
            "ink" -> ink(canvas, w, h, t, s)
            "holo" -> holo(canvas, w, h, t, s)
            "cyber" -> cyber(canvas, w, h, t, s)
            "nebula" -> nebula(canvas, w, h, t, s)
            "vhs", "film35", "marquee", "flood", "truckart", "projector", "sakura", "noir_rain" -> LoungeCinema.banner(canvas, style, w, h, t)
            else -> {
                fresh()
                paint.shader = LinearGradient(0f, 0f, w, h, ca, cb, Shader.TileMode.CLAMP)
                canvas.drawRect(0f, 0f, w, h, paint)
            }
        }
        // Mirrors the named cases of the when above; a style added there but not here draws
        // without being rescheduled.
        val anim = style == "papercut" || style == "halftone" || style == "deco" || style == "synthwave" || style == "prime" || style == "ink" || style == "holo" || style == "cyber" || style == "nebula" || style == "vhs" || style == "film35" || style == "marquee" || style == "flood" || style == "truckart" || style == "projector" || style == "sakura" || style == "noir_rain"
        canvas.restore()
        // Dropping the pending tick first keeps at most one 40 ms frame outstanding however often
        // draw runs. Scheduling goes through the drawable callback, so with no host attached no
        // frames follow.
        if (anim && !still) { unscheduleSelf(tick); scheduleSelf(tick, SystemClock.uptimeMillis() + 40) }
    }

    // Mountain layer from x/y point pairs, with an optional raised dark shadow.
    private fun mount(canvas: Canvas, w: Float, h: Float, pts: FloatArray, dx: Float, color: Int, shadow: Boolean) {
        path.reset()
        // pts are fractions of w and h. The outline starts and ends on the bottom edge 20% outside
        // each side, so a shift by dx never opens a gap at the edges.
        path.moveTo(-0.2f * w + dx, h)
        var i = 0
        // pts must have even length, since each pair is one ridge point.
        while (i < pts.size) { path.lineTo(pts[i] * w + dx, pts[i + 1] * h); i += 2 }
        path.lineTo(1.2f * w + dx, h)
        path.close()
        fresh()
        // The shadow is the same outline raised by 4% of the height and drawn first, so only the
        // part above the ridge shows.
        if (shadow) {
            paint.color = 0x55000000
            canvas.save()
            canvas.translate(0f, h * -0.04f)
            canvas.drawPath(path, paint)
            canvas.restore()
        }
        paint.color = color
        canvas.drawPath(path, paint)
    }

    /**
     * Each curve runs from one tip to the next with its control point at the center, which pinches
     * the sides inward. The caller's paint is used as left.
     */
    private fun star4(canvas: Canvas, cx: Float, cy: Float, s: Float) {
        path.reset()
        path.moveTo(cx, cy - s)
        path.quadTo(cx, cy, cx + s, cy)
        path.quadTo(cx, cy, cx, cy + s)
        path.quadTo(cx, cy, cx - s, cy)
        path.quadTo(cx, cy, cx, cy - s)
        path.close()
        canvas.drawPath(path, paint)
    }

    // ---------- popierinis karpymas
    private fun paper(canvas: Canvas, w: Float, h: Float, t: Float) {
        fresh()
        paint.color = 0xFFF6D9A0.toInt();
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.color = 0xFFE9573F.toInt()
        canvas.drawCircle(w * 0.75f, h * 0.36f, h * 0.21f, paint)

        // The back layer has a period of about 18.8 s, the middle about 13.8 s and the front about
        // 10 s, each swaying up to 3% of the width. They are drawn back to front.
        val d1 = kotlin.math.sin(t / 3000.0).toFloat() * w * 0.03f
        val d2 = kotlin.math.sin(t / 2200.0 + 1).toFloat() * w * 0.03f
        val d3 = kotlin.math.sin(t / 1600.0 + 2).toFloat() * w * 0.03f

        mount(canvas, w, h, floatArrayOf(-0.1f, 0.58f, 0.1f, 0.3f, 0.25f, 0.56f, 0.4f, 0.26f, 0.62f, 0.62f, 0.8f, 0.38f, 1.1f, 0.7f), d1, 0xFFE8A05A.toInt(), true)
        mount(canvas, w, h, floatArrayOf(-0.1f, 0.7f, 0.12f, 0.5f, 0.3f, 0.72f, 0.5f, 0.46f, 0.75f, 0.76f, 1.1f, 0.56f), d2, 0xFFB5603D.toInt(), true)
        mount(canvas, w, h, floatArrayOf(-0.1f, 0.84f, 0.15f, 0.68f, 0.38f, 0.86f, 0.62f, 0.66f, 0.88f, 0.88f, 1.1f, 0.76f), d3, 0xFF5A2A2C.toInt(), true)
    }

    // ---------- smulkiu tasku margai
    private fun halftone(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        fresh()
        paint.color = 0xFFFF3D8B.toInt()
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.color = 0x8C7A0B3E.toInt()
        // Spacing never drops below 6 px; for example, s = 2 gives 18 px cells with dots of radius
        // about 4 px, over the left 62% of the width.
        val step = max(6f, 9f * s)
        var y = step / 2f
        while (y < h) {
            var x = step / 2f
            while (x < w * 0.62f) {
                canvas.drawCircle(x, y, step * 0.22f, paint)
                x += step
            }
            y += step
        }

        // saulutte
        val cx = w * 0.8f;
        val cy = h * 0.5f
        // The star pulses 5% around its base radius with a period of about 1.9 s.
        val r = h * 0.48f * (1f + kotlin.math.sin(t / 300.0).toFloat() * 0.05f)
        val inner = r * 0.55f
        path.reset()
        // Sixteen vertices 22.5 degrees apart alternate between the outer and inner radius, giving
        // eight points.
        for (p in 0..15) {
            val ang = p * PI / 8.0
            val rr = if (p % 2 == 0) r else inner
            val px = cx + rr * kotlin.math.cos(ang).toFloat()
            val py = cy + rr * kotlin.math.sin(ang).toFloat()
            if (p == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        fresh()
        paint.color = 0xFFFFE14A.toInt()
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1.5f, s * 3f)
        paint.color = 0xFF111111.toInt()
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        // The center disc is filled with the background color, then outlined using the stroke
        // width set above.
        paint.color = 0xFFFF3D8B.toInt()
        canvas.drawCircle(cx, cy, r * 0.25f, paint)
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF111111.toInt()
        canvas.drawCircle(cx, cy, r * 0.25f, paint)
    }

    // ---------- saule future horizontale
    private fun synth(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        val hor = h * 0.66f
        val grad = LinearGradient(0f, 0f, 0f, h, 0xFF1B0638.toInt(), 0xFFD1308F.toInt(), Shader.TileMode.CLAMP)
        fresh()
        paint.shader = grad
        canvas.drawRect(0f, 0f, w, h, paint)

        // saule
        val scx = w / 2f;
        val scy = h * 0.52f;
        val r = h * 0.32f
        fresh()
        paint.shader = LinearGradient(0f, scy - r, 0f, scy + r, 0xFFFFE36A.toInt(), 0xFFFF3F94.toInt(), Shader.TileMode.CLAMP)
        canvas.drawCircle(scx, scy, r, paint)
        fresh()
        // The sky gradient is reused so these bands look cut out of the sun.
        paint.shader = grad
        canvas.drawRect(scx - r, h * 0.54f, scx + r, h * 0.56f, paint)
        canvas.drawRect(scx - r, h * 0.59f, scx + r, h * 0.62f, paint)
        canvas.drawRect(scx - r, h * 0.64f, scx + r, h * 0.68f, paint)

        // zeme
        fresh()
        paint.color = 0xFF12031F.toInt()
        canvas.drawRect(0f, hor, w, h, paint)
        paint.color = 0xFFFF5FC0.toInt()
        paint.strokeWidth = max(1f, s)
        // Nineteen lines fan from the horizon center to the bottom edge, 13.75% of the width
        // apart.
        for (i in -9..9) canvas.drawLine(scx, hor, scx + i * w * 0.275f * 0.5f, h, paint)

        // off cycles from 0 to 1 every 900 ms. Squaring k bunches lines near the horizon, and each
        // line slides downward until it wraps to the top.
        val off = (t / 900f) % 1f
        for (i in 0 until 6) {
            val k = (i + off) / 6f
            val y = hor + (h - hor) * (k * k)
            canvas.drawLine(0f, y, w, y, paint)
        }
        paint.color = 0xFFFFD0F0.toInt()
        canvas.drawRect(0f, hor, w, hor + max(1.5f, s * 1.5f), paint)
    }

    // ---------- tušas + anspaudas
    private fun ink(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        fresh()
        paint.color = 0xFFEFE8D8.toInt();
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.color = 0xFFC4302B.toInt()
        val sz = h * 0.22f
        canvas.drawCircle(w * 0.78f, h * 0.34f, sz, paint)

        mount(canvas, w, h, floatArrayOf(-0.1f, 0.62f, 0.12f, 0.3f, 0.28f, 0.58f, 0.5f, 0.5f, 0.7f, 0.56f, 1.1f, 0.62f), 0f, 0x38000000, false)
        mount(canvas, w, h, floatArrayOf(-0.1f, 0.74f, 0.16f, 0.46f, 0.35f, 0.7f, 0.6f, 0.62f, 0.8f, 0.7f, 1.1f, 0.74f), 0f, 0x80000000.toInt(), false)
        mount(canvas, w, h, floatArrayOf(-0.1f, 0.88f, 0.2f, 0.7f, 0.45f, 0.86f, 0.7f, 0.8f, 1.1f, 0.84f), 0f, 0xEB000000.toInt(), false)

        // The ripple grows from 0 to half the height over 5 s as its center alpha falls from 200
        // to 0, then restarts. The 2 px floor keeps the gradient radius positive, which
        // RadialGradient requires.
        val k = (t % 5000f) / 5000f
        val rr = max(2f, h * 0.5f * k)
        fresh()
        paint.shader = RadialGradient(w * 0.22f, h * 0.4f, rr, intArrayOf((200f * (1f - k)).toInt() shl 24, 0), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(w * 0.22f, h * 0.4f, rr, paint)

        fresh()
        canvas.save()
        // The rotation pivots on the stamp's own center, so only the square and its three bars
        // tilt.
        canvas.rotate(-6f, w * 0.9f, h * 0.72f)
        paint.color = 0xFFC4302B.toInt()
        canvas.drawRect(w * 0.9f - sz / 2, h * 0.72f - sz / 2, w * 0.9f + sz / 2, h * 0.72f + sz / 2, paint)
        paint.color = 0xFFEFE8D8.toInt()
        for (i in -1..1) canvas.drawRect(w * 0.9f - sz * 0.3f, h * 0.72f + sz * 0.25f * i - sz * 0.04f, w * 0.9f + sz * 0.3f, h * 0.72f + sz * 0.25f * i + sz * 0.04f, paint)
        canvas.restore()
    }

    // ---------- art deco
    private fun deco(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        fresh()
        paint.color = 0xFF0D2622.toInt()
        canvas.drawRect(0f, 0f, w, h, paint)
        val cxST = w * 0.78f
        paint.color = 0xFFC9A24A.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, s * 1.6f)
        // Turns 9 degrees per second. With 36 rays 10 degrees apart, the fan repeats its look
        // about every 1.1 s.
        val rot = t * 0.009f
        var i = 0
        while (i < 36) {
            val ang = Math.toRadians((i * 10 + rot).toDouble())
            // Rays start on the bottom edge, so the half pointing downward falls outside the clip.
            canvas.drawLine(cxST, h, cxST + kotlin.math.cos(ang).toFloat() * h * 1.4f, h + kotlin.math.sin(ang).toFloat() * h * 1.4f, paint)
            i++
        }
        paint.style = Paint.Style.FILL
        paint.color = 0xFF0D2622.toInt()
        // A filled disc covers the ray ends before the rings are outlined.
        canvas.drawCircle(cxST, h, h * 0.18f, paint)
        paint.style = Paint.Style.STROKE
        paint.color = 0xFFC9A24A.toInt()
        canvas.drawCircle(cxST, h, h * 0.18f, paint)
        canvas.drawCircle(cxST, h, h * 0.34f, paint)
        canvas.drawCircle(cxST, h, h * 0.52f, paint)

        paint.style = Paint.Style.FILL
        path.reset()
        // Both corner triangles use h for their legs, so they stay isosceles and right-angled at
        // any width.
        path.moveTo(0f, 0f);
        path.lineTo(h * 0.4f, 0f);
        path.lineTo(0f, h * 0.4f);
        path.close()
        canvas.drawPath(path, paint)
        path.reset()
        path.moveTo(0f, h);
        path.lineTo(h * 0.4f, h);
        path.lineTo(0f, h * 0.6f);
        path.close()
        canvas.drawPath(path, paint)
    }

    // ---------- holografija
    private fun holo(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        fresh()
        // The gradient spans twice the width and mirrors, so the pattern repeats every 4w.
        // Shifting it by up to 4w over 6 s therefore loops without a jump.
        val grad = LinearGradient(0f, 0f, w * 2f, 0f, intArrayOf(0xFF77EEFF.toInt(), 0xFFFF99CC.toInt(), 0xFFFFEE99.toInt(), 0xFF99FFCC.toInt(), 0xFF77EEFF.toInt()), null, Shader.TileMode.MIRROR)
        val m = android.graphics.Matrix()
        m.setTranslate(-((t / 6000f) % 1f) * w * 4f, 0f)
        grad.setLocalMatrix(m)
        paint.shader = grad
        canvas.drawRect(0f, 0f, w, h, paint)

        fresh()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, s * 2f)
        paint.color = 0xB0FFFFFF.toInt()
        path.reset()
        path.moveTo(0f, h * 0.6f)
        path.quadTo(w * 0.25f, h * 0.2f, w * 0.5f, h * 0.6f)
        path.quadTo(w * 0.75f, h, w, h * 0.5f)
        canvas.drawPath(path, paint)

        fresh()
        // The glint sweeps from -0.3w to 1.3w every 3 s, and its 0.1w half-width keeps it fully
        // off screen at both ends.
        val bx = ((t % 3000f) / 3000f) * w * 1.6f - w * 0.3f
        paint.shader = LinearGradient(bx - w * 0.1f, 0f, bx + w * 0.1f, 0f, intArrayOf(0, 0x99FFFFFF.toInt(), 0), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)

        fresh()
        // Holds x,y fraction pairs for four sparkles. Each blinks by the absolute sine with a
        // phase step of 1.3 rad, and grows by 3% of the height per index.
        val spk = floatArrayOf(0.18f, 0.3f, 0.47f, 0.7f, 0.72f, 0.26f, 0.9f, 0.7f)
        var si = 0
        while (si < 4) {
            val a = abs(kotlin.math.sin(t / 700.0 + si * 1.3)).toFloat()
            paint.color = ((a * 0xFF).toInt() shl 24) or 0xFFFFFF
            star4(canvas, w * spk[si * 2], h * spk[si * 2 + 1], max(3f, h * (0.08f + si * 0.03f)))
            si++
        }
    }

    // ---------- cyber terminalas
    private fun cyber(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        fresh()
        paint.color = 0xFF031510.toInt()
        canvas.drawRect(0f, 0f, w, h, paint)

        paint.typeface = android.graphics.Typeface.MONOSPACE
        val fs = max(9f, 11f * s)
        paint.textSize = fs * 0.9f
        val col = max(14f, 20f * s)
        // Columns are at least 14 px wide. The count truncates, so a partial column at the right
        // edge stays empty.
        val cols = (w / col).toInt()
        var ci = 0
        while (ci < cols) {
            val speed = h / 4000f
            val cspd = 37f
            // Each column falls one height per 4 s, staggered by its index. Wrapping over h plus
            // six glyph heights lets the six-glyph trail leave the bottom before reappearing above
            // the top.
            val off = ((t * speed + ci * cspd * s) % (h + fs * 6)) - fs * 6
            var ri = 0
            while (ri < 6) {
                // Alpha steps down 15% per glyph, from 255 to 63.
                paint.color = ((255 * (1f - ri * 0.15f)).toInt() shl 24) or 0x00FF88
                // The digit depends only on the parity of ci plus ri, so the columns alternate
                // like a checkerboard and never change between frames.
                canvas.drawText(if ((ci * 7 + ri * 3) % 2 == 0) "0" else "1", ci * col + col * 0.3f, off + ri * fs, paint)
                ri++
            }
            ci++
        }

        fresh()
        paint.color = 0x8000FF88.toInt()
        // The scan line crosses from top to bottom every 2.4 s.
        val sy = ((t % 2400f) / 2400f) * h
        canvas.drawRect(0f, sy, w, sy + max(1.5f, s * 2f), paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1.5f, s * 2f)
        paint.color = 0xFF00FF88.toInt()
        val inset = 2f;
        val len = h * 0.22f
        canvas.drawLine(inset, len, inset, inset, paint)
        canvas.drawLine(inset, inset, len, inset, paint)
        canvas.drawLine(w - inset, h - len, w - inset, h - inset, paint)
        canvas.drawLine(w - inset, h - inset, w - len, h - inset, paint)
    }

    // ---------- nebula
    private fun nebula(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        fresh()
        paint.shader = RadialGradient(w * 0.75f, h * 0.3f, w * 0.9f, intArrayOf(0xFF5B2BD6.toInt(), 0xFF1A0B4A.toInt(), 0xFF05030F.toInt()), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)

        // zvaigzdes
        fresh()
        val r = max(s, 0.8f)
        var si = 0
        while (si < 26) {
            // Positions come from fixed multiples taken modulo, so the 26 stars look scattered but
            // stay put between frames; for example, si = 3 sits at 159/320 of w and 87/100 of h.
            // Every fourth star is larger.
            val x = (si * 53 % 320) / 320f * w
            val y = (si * 29 % 100) / 100f * h
            val a = abs(kotlin.math.sin(t / 1200.0 + si)).toFloat()
            // Alpha ranges from 30% to full.
            paint.color = 0xFFFFFF or (((0.3f + a * 0.7f) * 255).toInt() shl 24)
            canvas.drawCircle(x, y, if (si % 4 == 0) r * 1.6f else r * 0.9f, paint)
            si++
        }

        // saturnas
        val six = w * 0.78f;
        val siy = h * 0.48f
        val rr = h * 0.19f
        canvas.save()
        // Only the ring is rotated. The planet is drawn after restore and covers the ring's
        // middle.
        canvas.rotate(-20f, six, siy)
        fresh()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, s * 2f)
        paint.color = 0xCCC9A8FF.toInt()
        box.set(six - rr * 2.1f, siy - rr * 0.5f, six + rr * 2.1f, siy + rr * 0.5f)
        canvas.drawOval(box, paint)
        canvas.restore()

        fresh()
        paint.shader = RadialGradient(six - rr * 0.3f, siy - rr * 0.3f, rr * 1.3f, 0xFFE3D4FF.toInt(), 0xFF4B21C4.toInt(), Shader.TileMode.CLAMP)
        canvas.drawCircle(six, siy, rr, paint)

        // krintanti zvaigzde
        val cyc = (t % 4000f) / 4000f
        // A shooting star crosses only during the first 30% of each 4 s cycle, that is 1.2 s,
        // while k runs from 0 to 1 and fades its alpha.
        if (cyc < 0.3f) {
            val k = cyc / 0.3f
            val sx = -0.1f * w + 1.2f * k * w
            val sy = -0.2f * h + 0.9f * k * h
            fresh()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = max(1f, s * 2f)
            paint.color = ((255 * (1f - k)).toInt() shl 24) or 0xFFFFFF
            canvas.drawLine(sx, sy, sx - w * 0.12f, sy - h * 0.2f, paint)
        }
    }

    // ---------- spindulys 
    private fun prime(canvas: Canvas, w: Float, h: Float, t: Float, s: Float) {
        fresh()
        paint.shader = LinearGradient(0f, 0f, w, h, 0xFF0B0814.toInt(), 0xFF3A2A08.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)

        fresh()
        val sx = w * 0.82f;
        val sy = h * 0.5f
        // The glow fades to transparent around the emblem point at sx, sy.
        paint.shader = RadialGradient(sx, sy, h * 1.2f, 0x66FFC94D.toInt(), 0, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)

        // spinduliai
        fresh()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, s * 1.2f)
        paint.color = 0x44FFD45A.toInt()
        // Turns 10 degrees per second. With 24 rays 15 degrees apart, the fan repeats its look
        // every 1.5 s.
        val rot = t * 0.01f
        var i = 0
        while (i < 24) {
            val ang = Math.toRadians((i * 15 + rot).toDouble())
            canvas.drawLine(sx, sy, sx + kotlin.math.cos(ang).toFloat() * h * 1.6f, sy + kotlin.math.sin(ang).toFloat() * h * 1.6f, paint)
            i++
        }

        // V formos zenklas
        fresh()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(2f, s * 6f)
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.shader = LinearGradient(sx - h * 0.3f, sy - h * 0.3f, sx + h * 0.3f, sy + h * 0.3f, 0xFFFFE99A.toInt(), 0xFFC98A2B.toInt(), Shader.TileMode.CLAMP)
        path.reset()
        path.moveTo(sx - h * 0.28f, sy - h * 0.3f)
        path.lineTo(sx, sy + h * 0.32f)
        path.lineTo(sx + h * 0.28f, sy - h * 0.3f)
        canvas.drawPath(path, paint)

        // dulkes kyla
        fresh()
        var di = 0
        while (di < 16) {
            // Horizontal positions come from multiples of 61 modulo 100, fixed per index.
            val dx = (di * 61 % 100) / 100f * w
            // Each mote rises the full height every 4 s, staggered by 23% per index. Alpha falls
            // from 200 at the bottom to 0 at the top, clamped to a valid byte.
            val dy = h - ((t / 40f + di * 23) % 100f) / 100f * h
            val da = (200 * (1f - (h - dy) / h)).toInt().coerceIn(0, 255)
            paint.color = (da shl 24) or 0xFFD45A
            canvas.drawCircle(dx, dy, max(1f, 1.4f * s), paint)
            di++
        }
    }

    /**
     * Alpha and color filters are ignored. The translucent opacity matches the transparent corners
     * left by the rounded clip.
     */
    override fun setAlpha(a: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
