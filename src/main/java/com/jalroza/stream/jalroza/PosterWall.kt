/*
 * A View that draws six columns of nine poster tiles, each column looping vertically at its own
 * speed, with even and odd columns moving in opposite directions. A JSON wall list is read from a
 * disk cache or the network. Its poster images are then fetched or read from disk in batches of 12
 * and placed into shared 54-slot arrays. Whenever a column's tiles change, that column is
 * re-rendered at half resolution into one bitmap, and onDraw only stretches and repeats those
 * bitmaps at a time-based offset. setPicks swaps in group images and highlights tiles while
 * dimming the rest. Tile arrays and column bitmaps change only inside main-dispatcher coroutines.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.Log
import android.view.View

import androidx.core.graphics.ColorUtils

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

import kotlin.math.absoluteValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Poster wall: columns of posters loop at different speeds (parallax).
 * Per-tile gradient underlays show until the real posters are loaded.
 */
class PosterWall(
    ctx: Context,
    private val colW: Int,
    private val tileH: Int,
    private val gap: Int,
    private val durs: LongArray,          // cycle duration ms per column (varied = parallax)
) : View(ctx) {

    /** When set, the columns stop scrolling. */
    var still = false

    /**
     * Converts dp sizes for the corner radius and ring stroke in render.
     */
    private val dens: Float = ctx.resources.displayMetrics.density
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the load and pick jobs
     * run independently.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // each cycle reproduced at reduced resolution once, then only blitted per frame
    private val cols = arrayOfNulls<Bitmap>(6)
    /**
     * 54 slots are 6 columns × 9 rows; slot c*9+i is row i of column c, and these hold the tiles
     * as first loaded so setPicks can reset to them.
     */
    internal val base = arrayOfNulls<Bitmap>(54)   // loaded tiles, natural column order
    internal val baseType = arrayOfNulls<String>(54)
    /**
     * What render actually draws: a base tile or a group extra placed over it by setPicks.
     */
    internal val posters = arrayOfNulls<Bitmap>(54) // currently shown
    /**
     * Tiles highlighted by the current picks; only meaningful while dim is true.
     */
    internal val lit = BooleanArray(54)
    internal var dim = false
    /**
     * Ring colour, read at render time, so a new accent shows only after columns are re-rendered.
     */
    private var accent = 0xFFF2B33D.toInt()
    private var pickJob: Job? = null
    private var loadJob: Job? = null
    private var curPicks: List<String> = emptyList()
    internal val groups = HashMap<String, List<String>>()
    private val extra = HashMap<String, List<Bitmap>>()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Height of one full column cycle in view pixels, the distance a column scrolls per loop.
     */
    private val period = ((tileH + gap) * 9).toFloat()
    private val dst = RectF()

    /**
     * Draws gradient-only columns at construction so onDraw has something to show before any
     * poster loads.
     */
    init { for (c in 0 until 6) cols[c] = render(c) }

    /** One column cycle at reduced resolution. 9 tiles/col; width scaled down. */
    private fun render(c: Int): Bitmap {
        // Half scale halves width and height, cutting each column bitmap to a quarter of full-size
        // memory; onDraw stretches it back.
        val scale = 0.5f
        val lw = (colW * scale).toInt().coerceAtLeast(8)
        val lh = (tileH * scale).toInt().coerceAtLeast(8)
        // Ints are rounded separately, so 9*step can differ slightly from period/2; the stretch in
        // onDraw absorbs that.
        val step = lh + (gap * scale).toInt()
        val bmp = Bitmap.createBitmap(lw, step * 9, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f * dens * scale
            color = accent
        }
        val rad = 10f * dens * scale
        for (i in 0 until 9) {
            val idx = c * 9 + i
            val r = RectF(0f, (i * step).toFloat(), lw.toFloat(), (i * step + lh).toFloat())
            // While picks are active, unlit tiles fade to alpha 45 out of 255.
            p.alpha = if (dim && !lit[idx]) 45 else 255
            val bmp0 = posters[idx]
            if (bmp0 != null) {
                // scale cropped to fill the tile, centered
                val sx = lw.toFloat() / bmp0.width
                val sy = lh.toFloat() / bmp0.height
                // The larger scale covers the whole tile; e.g. a 300×450 poster into a 100×120
                // tile gives s = 0.333, a 100×150 image shifted up 15 px, cropping 15 px top and
                // bottom.
                val s = maxOf(sx, sy)
                val m = Matrix()
                m.setScale(s, s)
                m.postTranslate((lw - bmp0.width * s) / 2f, r.top + (lh - bmp0.height * s) / 2f)
                val shader = BitmapShader(bmp0, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                shader.setLocalMatrix(m)
                p.shader = shader
                cv.drawRoundRect(r, rad, rad, p)
            } else {
                // gradient underlay until the real poster lands
                val hue = (idx * 47 % 360).toFloat()
                p.shader = LinearGradient(
                    0f, r.top, 0f, r.bottom,
                    ColorUtils.HSLToColor(floatArrayOf(hue, 0.5f, 0.28f)),
                    ColorUtils.HSLToColor(floatArrayOf((hue + 40f) % 360f, 0.55f, 0.10f)),
                    Shader.TileMode.CLAMP
                )
                cv.drawRoundRect(r, rad, rad, p)
            }
            // Ring is inset by half the stroke width so the stroke stays inside the tile's rounded
            // rectangle.
            if (dim && lit[idx]) cv.drawRoundRect(
                r.left + ring.strokeWidth / 2, r.top + ring.strokeWidth / 2,
                r.right - ring.strokeWidth / 2, r.bottom - ring.strokeWidth / 2,
                rad, rad, ring
            )
        }
        return bmp
    }

    // ---- data ----
    private val logTag = "StreamWall"
    private val endpoint = "https://control.posters.example/api/mobile/v1/browse/wall"

    /**
     * Any failure (bad URL, timeout, HTTP error stream) is logged and turned into null so callers
     * only check for null.
     */
    private fun fetchText(u: String): String? = try {
        val c = (URL(u).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 12000
        }
        try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    } catch (e: Exception) { Log.w(logTag, "fetch failed: $e"); null }

    /**
     * Returns whatever tiles were gathered before an exception; an exception also skips the
     * shuffle.
     */
    private fun parse(txt: String): List<WTile> {
        val out = ArrayList<WTile>()
        try {
            val j = JSONObject(txt)
            // Shuffling with the payload's seed (default 1) gives the same tile order for the same
            // response.
            val seed = j.optLong("seed", 1)
            val arr = j.optJSONArray("tiles")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val p = o.optString("p", "")
                // Tiles whose "p" does not start with "https" are dropped, so the tile list can be
                // shorter than the array.
                if (p.startsWith("https")) out.add(WTile(p, o.optString("t", "")))
            }
            val g = j.optJSONObject("groups")
            if (g != null) {
                val ks = g.keys()
                while (ks.hasNext()) {
                    val k = ks.next()
                    val a = g.optJSONArray(k) ?: continue
                    val ll = ArrayList<String>()
                    for (i in 0 until a.length()) {
                        val ob = a.optJSONObject(i)
                        val one = ob?.optString("p", "") ?: ""
                        if (one.startsWith("https")) ll.add(one)
                    }
                    // Locked because extraFor and startLoad read groups from IO threads.
                    synchronized(groups) { groups[k] = ll }
                }
            }
            out.shuffle(Random(seed))
        } catch (e: Exception) { Log.w(logTag, "parse failed: $e") }
        return out
    }

    /** Cache-first: instant from disk, fresh copy fetched in background for next launch. */
    internal fun loadWall(): List<WTile> {
        val f = File(dir, "wall.json")
        val cached = try { if (f.exists()) f.readText() else null } catch (e: Exception) { null }
        if (cached != null) {
            val t = parse(cached)
            // An unparsable or empty cache falls through to a blocking network fetch.
            if (t.isNotEmpty()) {
                scope.launch(Dispatchers.IO) {
                    val fresh = fetchText(endpoint) ?: return@launch
                    // The refreshed copy is saved only if it looks like it has a tiles key, so an
                    // error body does not replace a working cache.
                    if (fresh.contains("\"tiles\"")) try { f.writeText(fresh) } catch (e: Exception) {}
                }
                Log.d(logTag, "from cache=${t.size}")
                return t
            }
        }
        // On a miss the response is written to disk before parsing, whether or not it parses.
        val txt = fetchText(endpoint) ?: return emptyList()
        try { f.writeText(txt) } catch (e: Exception) {}
        val t = parse(txt)
        Log.d(logTag, "from network=${t.size}")
        return t
    }

    // ---- streaming load ----
    // posters load in batches of 12 off the UI thread; gradient underlays cover the rest.
    private val dir = File(ctx.cacheDir, "wall").apply { mkdirs() }

    /**
     * Runs after dir is assigned, since initializers run in declaration order and loadWall and
     * bytesOf read dir.
     */
    init { startLoad() }

    /** Disk-cached poster bytes; network only on a miss. */
    internal fun bytesOf(u: String): ByteArray? {
        val f = File(dir, "p${u.hashCode().absoluteValue}.img")
        // Cached files of 1000 bytes or less count as a miss and are downloaded again.
        try { if (f.exists() && f.length() > 1000) return f.readBytes() } catch (e: Exception) {}
        return try {
            val c = (java.net.URL(u).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 12000
            }
            val bytes = try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
            try { f.writeBytes(bytes) } catch (e: Exception) {}
            bytes
        } catch (e: Exception) { Log.w(logTag, "poster failed: $e"); null }
    }

    internal fun decodeSmall(b: ByteArray): android.graphics.Bitmap? {
        val opts = android.graphics.BitmapFactory.Options().apply {
            // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
            inPreferredConfig = android.graphics.Bitmap.Config.RGB_565
        }
        return try { android.graphics.BitmapFactory.decodeByteArray(b, 0, b.size, opts) } catch (e: Exception) { null }
    }

    internal fun rebuildAll() {
        // The new column is stored before the old bitmap is recycled, so cols never holds a
        // recycled bitmap.
        for (c in 0 until 6) { val old = cols[c]; cols[c] = render(c); old?.recycle() }
        invalidate()
    }

    private fun startLoad() {
        loadJob = scope.launch {
            val tiles = withContext(Dispatchers.IO) { loadWall() }
            if (tiles.isEmpty()) { android.util.Log.w("StreamWall", "no tiles"); return@launch }
            // decode in small batches; touched columns re-rendered after each batch
            var base0 = 0
            while (base0 < tiles.size) {
                // Each batch downloads up to 12 posters in parallel on IO and waits for all of
                // them before placing any.
                val n = minOf(12, tiles.size - base0)
                val bitmaps = (0 until n).map { k ->
                    async(Dispatchers.IO) {
                        bytesOf(tiles[base0 + k].url)?.let { decodeSmall(it) }
                    }
                }.map { it.await() }
                val touched = HashSet<Int>()
                bitmaps.forEachIndexed { k, bmp ->
                    if (bmp != null) {
                        val g = base0 + k
                        // Maps list order column-first across the wall: g = 7 lands in column 1,
                        // row 1, slot 10; tiles past 53 are ignored.
                        val idx = (g % 6) * 9 + (g / 6)
                        if (g < 54) {
                            base[idx] = bmp
                            posters[idx] = bmp
                            baseType[idx] = tiles[g].type
                            touched.add(idx / 9)
                        }
                    }
                }
                // Only columns that got a new poster in this batch are re-rendered.
                for (c in touched) { val old = cols[c]; cols[c] = render(c); old?.recycle() }
                invalidate()
                base0 += n
            }
            android.util.Log.d("StreamWall", "wall loaded")
            // pre-decode group extras before any pick
            withContext(Dispatchers.IO) { for (k in synchronized(groups) { groups.keys.toList() }) extraFor(k) }
            android.util.Log.d("StreamWall", "groups ready")
            // Re-applies picks requested before loading finished, since that earlier pass ran
            // against incomplete base data.
            if (curPicks.isNotEmpty()) setPicks(curPicks, accent)
        }
    }

    /**
     * Returns the decoded images for group k, decoding them once and caching the list, empty lists
     * included, so failed groups are not retried.
     */
    internal fun extraFor(k: String): List<Bitmap> {
        synchronized(extra) { extra[k]?.let { return it } }
        val unique = ArrayList<Bitmap>()
        for (u in synchronized(groups) { groups[k] } ?: emptyList()) {
            val bmp = bytesOf(u)?.let { decodeSmall(it) }
            if (bmp != null) unique.add(bmp)
        }
        android.util.Log.d("StreamWall", "extra $k=${unique.size}")
        synchronized(extra) { extra[k] = unique }
        return unique
    }

    fun setPicks(keys: List<String>, acc: Int) {
        accent = acc
        curPicks = keys
        // A new call cancels the previous pick pass so two passes never interleave their writes.
        pickJob?.cancel()
        pickJob = scope.launch {
            // 1) make sure group extras are decoded off-thread (usually cached)
            val extraMap = HashMap<String, List<Bitmap>>()
            for (k in keys) if (synchronized(groups) { groups.containsKey(k) })
                extraMap[k] = withContext(Dispatchers.IO) { extraFor(k) }
            // 2) reset + place in one visual swap
            for (i in 0 until 54) { posters[i] = base[i]; lit[i] = false }
            dim = keys.isNotEmpty()
            var placed = 0
            for (k in keys) {
                // "movies" and "series" highlight base tiles by their type string instead of
                // placing group images.
                if (k == "movies" || k == "series") {
                    for (i in 0 until 54) {
                        val tt = baseType[i] ?: ""
                        if ((k == "series" && (tt.startsWith("series") || tt == "tv")) ||
                            (k == "movies" && tt.startsWith("movie")))
                            lit[i] = true
                    }
                    continue
                }
                for (bmp in extraMap[k] ?: emptyList()) {
                    // Multiplying by 7 scatters placements: placed 0 → slot 3, 1 → 10, 8 → 5; the
                    // scan stops after 54 steps so it ends even when every tile is lit.
                    var idx = (placed * 7 + 3) % 54   // spread, skipping tiles already lit
                    var tries = 0
                    while (lit[idx] && tries < 54) { idx = (idx + 1) % 54; tries++ }
                    posters[idx] = bmp
                    lit[idx] = true
                    placed++
                }
            }
            // Re-renders all columns so the reset and the new placements appear in a single frame.
            rebuildAll()
        }
    }

    /** Reactions saturate the wall. */
    fun react(count: Int) {
        val cm = android.graphics.ColorMatrix()
        // Each reaction adds 0.15 saturation, capped at 5: count 2 gives 1.3, and count 0 or less
        // clears the filter.
        cm.setSaturation(1f + 0.15f * minOf(count, 5))
        paint.colorFilter = if (count > 0)
            android.graphics.ColorMatrixColorFilter(cm) else null
        invalidate()
    }

    override fun onDraw(cv: Canvas) {
        val now = SystemClock.uptimeMillis()
        for (c in 0 until 6) {
            val b = cols[c] ?: continue
            // e.g. durs[c] = 20000 and now % 20000 = 5000 gives phase 0.25; an odd column then
            // uses 0.75.
            val phase = if (still) 0f else (now % durs[c]).toFloat() / durs[c].toFloat()
            val p = if (c % 2 == 0) phase else 1f - phase   // alternate direction per column
            val off = period * p
            val x = c * (colW + gap).toFloat()
            var y = -off
            // Tiles copies one period apart from above the top edge until the view's height is
            // covered, so the loop has no gap.
            while (y < height) {
                dst.set(x, y, x + colW, y + period)
                cv.drawBitmap(b, null, dst, paint)
                y += period
            }
        }
        // Schedules the next frame only while moving; after still turns false again, drawing
        // resumes only once something invalidates the view.
        if (!still) postInvalidateOnAnimation()
    }

    /**
     * cancelChildren rather than cancel keeps the scope usable so onAttachedToWindow can launch
     * again.
     */
    override fun onDetachedFromWindow() { scope.coroutineContext.cancelChildren(); super.onDetachedFromWindow() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A load cut short by detaching restarts from the cache; otherwise an interrupted pick
        // pass is repeated with the last keys and accent.
        if (loadJob?.isCancelled == true) startLoad()
        else if (pickJob?.isCancelled == true) setPicks(curPicks, accent)
    }
}
