/*
 * Loads bitmaps by URL through a 48-entry LRU cache keyed by the URL string. A hit returns at
 * once. A miss downloads and decodes the image on the IO dispatcher with 8 s timeouts. Any
 * failure, including undecodable data, yields null and is not cached, so a later call retries.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tiny poster cache — fetch once per URL, reuse afterwards. */
internal object LivePosters {
    private val cache = LruCache<String, Bitmap>(48)
    suspend fun get(url: String): Bitmap? {
        cache.get(url)?.let { return it }
        val bmp = withContext(Dispatchers.IO) {
            try {
                (URL(url).openConnection() as HttpURLConnection).run {
                    connectTimeout = 8000; readTimeout = 8000
                    try { inputStream.use { BitmapFactory.decodeStream(it) } } finally { disconnect() }
                }
            } catch (e: Exception) { null }
        }
        if (bmp != null) cache.put(url, bmp)
        return bmp
    }
}
