/*
 * Loads a bitmap for a URL on the IO dispatcher and keeps the decoded results in one shared LRU
 * cache. A cache hit returns at once. A miss downloads the whole body, downsamples it and caches
 * any non-null result.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** Fetches images off the main thread, with an in-memory LRU bitmap cache. */
object BrowseImages {
    private val cache = object : LruCache<String, Bitmap>(48 * 1024 * 1024) {     // ~48MB of decoded images
        // Each entry costs its bitmap's byte count, so the limit counts decoded pixels.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    suspend fun get(url: String): Bitmap? {
        cache.get(url)?.let { return it }
        val bmp = withContext(Dispatchers.IO) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                try { conn.inputStream.use { `is` ->
                    val bytes = `is`.readBytes()
                    // downsample by powers of two until both sides are at most 1000px
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    var sample = 1
                    val maxTex = 1000
                    // E.g. 3000×2000: at sample 2 the width is still 1500, so sample becomes 4,
                    // giving 750×500.
                    while (opts.outWidth / sample > maxTex || opts.outHeight / sample > maxTex) sample *= 2
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                } } finally { conn.disconnect() }
            } catch (e: Exception) { null }
        }
        // Failures return null and are not cached, so a later call retries the download.
        if (bmp != null) cache.put(url, bmp)
        return bmp
    }
}
