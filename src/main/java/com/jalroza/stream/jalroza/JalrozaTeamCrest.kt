/*
 * Downloads a bitmap from an http(s) address on one background thread, keeps each decoded result
 * in memory under its trimmed address, and returns it through a callback. drawInto then paints a
 * bitmap, with reduced saturation, scaled to fit a fixed box.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

object JalrozaTeamCrest {

    // Logos are drawn desaturated.
    private val cache = HashMap<String, Bitmap>()
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Calls done once: straight away with null for an address not starting with "http", straight
     * away on the caller's thread on a cache hit, and otherwise later on the main thread.
     */
    fun load(url: String?, done: (Bitmap?) -> Unit) {
        val u = url?.trim().orEmpty()
        if (!u.startsWith("http")) { done(null); return }
        synchronized(cache) { cache[u] }?.let { done(it); return }
        pool.execute {
            val bmp = try {
                val conn = URL(u).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                try { conn.inputStream.use { BitmapFactory.decodeStream(it) } } finally { conn.disconnect() }
            } catch (_: Exception) { null }
            // Failed or undecodable downloads give null and are not cached, so a later call tries
            // again.
            if (bmp != null) synchronized(cache) { cache[u] = bmp }
            main.post { done(bmp) }
        }
    }

    fun drawInto(c: Canvas, b: Bitmap) {
        val cm = ColorMatrix().apply { setSaturation(0.55f) }
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(cm) }
        // Centre the emblem in a 180×180 box around (100, 100).
        val t = 180f
        // Uniform fit: a 360×90 bitmap gives s = min(0.5, 2) = 0.5, so it is drawn 180×45 over
        // (10, 77.5)–(190, 122.5).
        val s = min(t / b.width, t / b.height)
        val dw = b.width * s; val dh = b.height * s
        c.drawBitmap(b, null, RectF(100f - dw / 2f, 100f - dh / 2f, 100f + dw / 2f, 100f + dh / 2f), p)
    }
}
