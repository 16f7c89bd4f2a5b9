/*
 * Builds a team card background as an Android Drawable. Each bounds change renders one cached
 * bitmap at half the bounds size: the theme background, then a tiled pattern chosen by theme.tile
 * that fades out down the card, then a large watermark shifted to the right and drawn translucent.
 * The watermark is a supplied crest bitmap, a hand-authored mark, or a built-in mark chosen by
 * theme.wm. draw only stretches that bitmap, so nothing shows until bounds exceed 8 pixels each
 * way. The nested Edge drawable paints a separate band in the same theme colours and redraws
 * directly on every call.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Renders one team: themed wallpaper tile + a large watermark mark at the right.
 *  [scale] sets the density of the tile pattern. */
class JalrozaTeamArt(private val theme: JalrozaTeamTheme, private val scale: Float) : Drawable() {

    /**
     * Cached render at half the bounds size; it stays null until onBoundsChange sees bounds wider
     * and taller than 8 pixels.
     */
    private var bmp: Bitmap? = null

    /** Optional crest bitmap; when set it replaces the drawn watermark. */
    var crest: Bitmap? = null

    /** Sets the crest and re-renders if the drawable is already laid out. */
    fun setCrestBitmap(b: Bitmap?) {
        crest = b
        // This only checks the width, but onBoundsChange also checks the height, so a wide but
        // very short bounds clears the cache and draw then shows nothing.
        if (bounds.width() > 8) onBoundsChange(bounds)
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        // The old bitmap is recycled before any early return, so shrinking below the size limit
        // leaves draw with nothing to paint.
        bmp?.recycle(); bmp = null
        if (bounds.width() <= 8 || bounds.height() <= 8) return
        // render at half size, then it's stretched into bounds
        bmp = render(bounds.width() / 2, bounds.height() / 2)
    }

    override fun draw(canvas: Canvas) {
        val b = bmp ?: return
        // A null source rect scales the whole bitmap into bounds; for example, 400×200 bounds
        // stretch a 200×100 render by a factor of two.
        canvas.drawBitmap(b, null, bounds, null)
    }

    /**
     * Alpha and colour filter requests are ignored, and opacity is reported as opaque whatever the
     * theme colours are.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    // ── helpers ──────────────────────────────────────────────────────────────
    private fun p(color: Int, sw: Float = 0f, alpha: Int = 255): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha is set after the colour, so it replaces whatever alpha the colour carried.
            this.color = color; this.alpha = alpha
            // A positive stroke width switches to a round-capped stroke; otherwise the paint keeps
            // the default fill style.
            if (sw > 0f) { style = Paint.Style.STROKE; strokeWidth = sw; strokeCap = Paint.Cap.ROUND }
        }

    private fun fade(layer: Bitmap, startFrac: Float, endFrac: Float) {
        val c = Canvas(layer)
        val m = Paint().apply {
            // With DST_IN, the gradient's alpha multiplies the layer. For h=100 and fractions 0.2
            // and 0.85, rows above 20 are kept, row 52.5 keeps about half its alpha, and from row
            // 85 down it is cleared, since CLAMP extends both end colours.
            shader = LinearGradient(0f, layer.height * startFrac, 0f, layer.height * endFrac,
                0xFF000000.toInt(), 0x00000000, Shader.TileMode.CLAMP)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        c.drawRect(0f, 0f, layer.width.toFloat(), layer.height.toFloat(), m)
    }

    /** Diagonal stroked lines (tile style) across (w,h). */
    private fun lines(c: Canvas, w: Int, h: Int, deg: Float, gap: Float, sw: Float, color: Int, alpha: Int) {
        val pt = p(color, sw, alpha)
        val len = hypot(w.toDouble(), h.toDouble()).toFloat()
        // Lines run from -len to 2·len, using the diagonal length, so after rotating about the
        // centre they still cover every corner of the w×h area.
        c.save(); c.rotate(deg, w / 2f, h / 2f)
        var o = -len
        while (o < len * 2) { c.drawLine(-len, o, len * 2, o, pt); o += gap }
        c.restore()
    }

    // ── tile styles ──────────────────────────────────────────────────────────
    private fun tile(c: Canvas, w: Int, h: Int, s: Float) {
        // An unrecognised tile name draws nothing, which leaves only the background colour.
        when (theme.tile) {
            "stripe" -> lines(c, w, h, 100f, 16f * s, 5f * s, theme.b, 85)
            "cut"    -> lines(c, w, h, 135f, 18f * s, 4f * s, theme.a, 68)
            "chev"   -> lines(c, w, h, 120f, 18f * s, 6f * s, theme.b, 68)
            "diam"   -> {
                val pt = p(theme.b, alpha = 51)
                var y = 0f; while (y < h) { var x = 0f; while (x < w) {
                    // Each diamond is an 8s square rotated about its own centre, placed on a 22s
                    // grid starting at the top-left corner.
                    c.save(); c.rotate(45f, x, y); c.drawRect(x - 4f * s, y - 4f * s, x + 4f * s, y + 4f * s, pt); c.restore()
                    x += 22f * s }; y += 22f * s }
            }
            "dots"   -> {
                val pt = p(theme.b, alpha = 136)
                var y = 10f * s; while (y < h) { var x = 10f * s; while (x < w) { c.drawCircle(x, y, 3f * s, pt); x += 20f * s }; y += 20f * s }
            }
            "fern"   -> lines(c, w, h, 60f, 10f * s, 1f * s, theme.a, 51)
            "cross"  -> {
                val pt = p(theme.a, 1.5f * s, 68)
                var x = 0f; while (x < w) { c.drawLine(x, 0f, x, h.toFloat(), pt); x += 26f * s }
                var y = 0f; while (y < h) { c.drawLine(0f, y, w.toFloat(), y, pt); y += 26f * s }
            }
            "stars"  -> {
                val pt = p(theme.a)
                var y = 10f * s; while (y < h) { var x = 10f * s; while (x < w) { c.drawCircle(x, y, 1.6f * s, pt); x += 20f * s }; y += 20f * s }
            }
            "waves"  -> {
                val pt = p(theme.a, 2f * s, 85)
                var r = 14f * s
                // Concentric rings are centred on the top-left corner; growing the radius until it
                // passes w+h reaches past the far corner, because the diagonal is never longer
                // than w+h.
                while (r < w + h) { c.drawCircle(0f, 0f, r, pt); r += 14f * s }
            }
        }
    }

    // ── big watermark marks (per country) ─────────────────────────────────────
    private fun star(c: Canvas, p: Paint, cx: Float, cy: Float, outer: Float, inner: Float, n: Int, rotDeg: Float) {
        val path = Path()
        // The outline has 2n vertices that alternate outer and inner radius, each 180/n degrees
        // apart. With n=5 that gives ten points 36° apart, and rotDeg −90 puts the first tip
        // straight up on the y-down canvas.
        val total = n * 2
        for (i in 0 until total) {
            val r = if (i % 2 == 1) inner else outer
            val ang = Math.toRadians((rotDeg + i * 180f / n).toDouble())
            val x = (r * cos(ang)).toFloat() + cx; val y = (r * sin(ang)).toFloat() + cy
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close(); c.drawPath(path, p)
    }
    private fun rays(c: Canvas, n: Int, inner: Float, outer: Float, p: Paint) {
        // Each ray is a radial segment from inner to outer distance above the centre (100,100) of
        // the mark box, rotated by equal steps around it.
        for (i in 0 until n) { c.save(); c.rotate(i * 360f / n, 100f, 100f); c.drawLine(100f, 100f - inner, 100f, 100f - outer, p); c.restore() }
    }

    // ── drawn watermark, in a 200×200 box ────────────────────────────────────
    private fun mark(c: Canvas) {
        // hand-authored marks take priority
        if (JalrozaTeamMarks.draw(c, theme)) return
        // Every mark below is laid out in a 200×200 box centred on (100,100); render scales that
        // box to the card.
        val pr = theme.a; val sc = theme.b; val cx = 100f; val cy = 100f
        when (theme.wm) {
            "wi" -> { val radii = floatArrayOf(88f, 72f, 56f, 40f, 24f, 10f); for (i in 0..5) c.drawCircle(cx, cy, radii[i], p(if (i % 2 == 0) pr else sc, 7f)) }
            "aus" -> {
                // five stars in a cross pattern over a faint disc
                c.drawCircle(30f, 190f, 60f, p(sc, alpha = 153))
                val paint = p(pr)
                // Four points of the cross use radii 20–24, and a small fifth star sits off-centre
                // between them.
                star(c, paint, 100f, 28f, 22f, 9f, 5, -90f)
                star(c, paint, 52f, 98f, 20f, 8f, 5, -90f)
                star(c, paint, 148f, 92f, 20f, 8f, 5, -90f)
                star(c, paint, 100f, 168f, 24f, 10f, 5, -90f)
                star(c, paint, 122f, 118f, 10f, 4f, 5, -90f)
            }
            "ban" -> {
                c.drawCircle(cx, cy, 82f, p(sc))
                val pt = p(pr, 10f, 153)
                intArrayOf(30, 70, 120).forEach { y -> c.drawLine(0f, y.toFloat(), 200f, (y + 30).toFloat(), pt) }
            }
            "pak" -> {
                c.drawCircle(cx, cy, 78f, p(sc))
                val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
                // CLEAR erases a circle from the disc just drawn, leaving a crescent. This works
                // because the mark is painted on its own transparent layer, so the cleared area
                // later shows the tiles underneath.
                c.drawCircle(118f, 92f, 62f, clear)
                // The star is drawn after the cut so that it sits in the open side of the
                // crescent.
                star(c, p(sc), 140f, 92f, 34f, 13f, 5, -72f)
            }
            "zim" -> {
                // four stacked chevrons
                intArrayOf(20, 62, 104, 146).forEachIndexed { i, y ->
                    val sw = 16f
                    val path = android.graphics.Path().apply {
                        moveTo(10f, y.toFloat() + 40f); lineTo(cx, y.toFloat()); lineTo(190f, y.toFloat() + 40f)
                    }
                    val pxz = p(if (i % 2 == 0) pr else sc, sw); pxz.style = Paint.Style.STROKE
                    // Butt caps replace the round caps that p() sets, so the chevron ends stay
                    // square at x 10 and 190.
                    pxz.strokeCap = Paint.Cap.BUTT
                    c.drawPath(path, pxz)
                }
            }
            "eng" -> {
                c.drawRect(82f, 0f, 118f, 200f, p(pr)); c.drawRect(0f, 82f, 200f, 118f, p(pr))
                // Narrower secondary bars drawn over wider primary bars leave a 10-unit primary
                // border on each side of the cross.
                c.drawRect(92f, 0f, 108f, 200f, p(sc)); c.drawRect(0f, 92f, 200f, 108f, p(sc))
            }
            "ind" -> { c.drawCircle(170f, 30f, 40f, p(sc, alpha = 178)); c.drawCircle(cx, cy, 86f, p(pr, 6f)); c.drawCircle(cx, cy, 14f, p(pr)); rays(c, 24, 16f, 84f, p(pr, 3f)) }
            "afg" -> {
                // Four squares rotated in 22.5° steps, alternating primary and secondary outlines,
                // overlap into an eight-pointed outline.
                floatArrayOf(0f, 22.5f, 45f, 67.5f).forEachIndexed { i, a -> c.save(); c.rotate(a, cx, cy); c.drawRect(30f, 30f, 170f, 170f, p(if (i % 2 == 0) pr else sc, 5f)); c.restore() }
                c.drawCircle(cx, cy, 16f, p(sc))
            }
            "ire" -> { val pt = p(pr); c.drawCircle(100f, 62f, 38f, pt); c.drawCircle(66f, 112f, 38f, pt); c.drawCircle(134f, 112f, 38f, pt); val st = android.graphics.Path().apply { moveTo(100f, 120f); quadTo(96f, 170f, 70f, 190f) }; val pst = p(sc, 10f); pst.style = Paint.Style.STROKE; c.drawPath(st, pst) }
            "sl" -> { c.drawCircle(cx, cy, 40f, p(pr)); rays(c, 28, 52f, 92f, p(pr, 8f)); c.save(); c.rotate(6.4f, cx, cy); rays(c, 28, 48f, 74f, p(sc, 4f)); c.restore() }
            "sa" -> {val pt = p(pr); intArrayOf(0, 45, 90, 135).forEach { a -> for (side in 0..1) { c.save(); c.rotate(a + side * 180f, cx, cy); c.drawOval(android.graphics.RectF(86f, -2f, 114f, 94f), pt); c.restore() } }; c.drawCircle(cx, cy, 24f, p(sc)) }
            "nz" -> { val path = android.graphics.Path(); var t = 0.0; var first = true; while (t <= 17.59291886010284) { val r = 4.0 + 5.0 * t; val x = (cx + r * cos(t)).toFloat(); val y = (cy + r * Math.sin(t)).toFloat(); if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y); t += 0.12 }; val pt = p(pr, 9f); pt.style = Paint.Style.STROKE; c.drawPath(path, pt) }
            else -> {
                // Fallback for any other mark code: two concentric rings.
                c.drawCircle(cx, cy, 70f, p(pr, 8f)); c.drawCircle(cx, cy, 36f, p(sc, 6f))
            }
        }
    }

    private fun render(w: Int, h: Int): Bitmap {
        // The render is half size, so halving the scale keeps pattern spacing proportional once
        // the bitmap is stretched back up.
        val s = scale / 2f
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val oc = Canvas(out)
        oc.drawColor(theme.bg)

        // layer 1: tile, faded down the card
        val tileLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        tile(Canvas(tileLayer), w, h, s)
        fade(tileLayer, 0.2f, 0.85f)
        oc.drawBitmap(tileLayer, 0f, 0f, null)
        tileLayer.recycle()

        // layer 2: watermark (crest or drawn mark), faded down the card and drawn translucent
        val markLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val mc = Canvas(markLayer)
        val markSize = w.toFloat() * 1.0f
        mc.save()
        // For w=200, markSize is 200, so the box starts at x=44 and y=−16 and spans x 44–244; this
        // clips the mark on the right and slightly at the top.
        mc.translate(w * 1.0f - markSize * 0.78f, -markSize * 0.08f)
        // This maps the 200-unit mark coordinates onto markSize pixels, so the mark is always as
        // wide as the render.
        mc.scale(markSize / 200f, markSize / 200f)
        val cr = crest
        // A crest, when set, fully replaces the drawn mark in the same scaled box.
        if (cr != null) JalrozaTeamCrest.drawInto(mc, cr) else mark(mc)
        mc.restore()
        // The watermark fades later than the tiles (0.4–0.92), so it carries further down the
        // card.
        fade(markLayer, 0.4f, 0.92f)
        // Only the paint's alpha matters when drawing the bitmap; 107/255 draws the watermark at
        // roughly 42% opacity over the tiles.
        oc.drawBitmap(markLayer, 0f, 0f, p(0xFFFFFFFF.toInt(), alpha = 107))
        // The mark layer is recycled only after it has been composited into out.
        return out.also { markLayer.recycle() }
    }

    // ── card edge band ───────────────────────────────────────────────────────
    class Edge(private val theme: JalrozaTeamTheme, private val scale: Float) : Drawable() {
        /**
         * No caching here: the band is repainted from bounds on every draw. Note that w is the
         * absolute right edge, while h is a height.
         */
        override fun draw(c: Canvas) {
            val b = bounds; val s = scale
            val h = b.height().toFloat(); val w = b.right.toFloat()
            // card base fill so edge band is opaque
            val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = theme.b }
            // A full fill in theme.b goes first; every edge shape is then drawn in theme.bg on top
            // of it.
            c.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), base)
            val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = theme.bg }
            when (theme.edge) {
                "zig" -> {
                    // Starting half a tooth left of the bounds means the first 14s-wide downward
                    // triangle is cut in half at the left edge.
                    var x = b.left.toFloat() - 7f * s
                    while (x < w) {
                        val path = android.graphics.Path().apply { moveTo(x, b.top.toFloat()); lineTo(x + 14f * s, b.top.toFloat()); lineTo(x + 7f * s, b.top + h) ; close() }
                        c.drawPath(path, pt); x += 14f * s
                    }
                }
                "scallop" -> {
                    var x = b.left.toFloat()
                    // Circles of radius 6.5s sit every 14s and are centred on the top edge,
                    // leaving 1s gaps. The loop runs one step past w so the right end is covered.
                    while (x < w + 14f * s) { c.drawCircle(x + 7f * s, b.top.toFloat(), 6.5f * s, pt); x += 14f * s }
                }
                else -> { // stripe
                    val pr = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = theme.a }
                    var x = b.left.toFloat(); var i = 0
                    // Only even-numbered 16s cells are filled with theme.a, so stripes alternate
                    // with the theme.b base fill.
                    while (x < w) { if (i % 2 == 0) c.drawRect(x, b.top.toFloat(), x + 16f * s, b.top + h, pr); x += 16f * s; i++ }
                }
            }
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(cf: ColorFilter?) {}
        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }
}
