package com.jalroza.stream.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import com.jalroza.stream.mvvm.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Loads images from the network into image views, keeping recent ones in memory. */
object ImageLoader {
    private val cache = LruCache<String, Bitmap>(64)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = OkHttpClient()

    fun loadImage(view: ImageView, url: String) = view.loadImage(url, null)

    /** A later call on the same view wins: an earlier download that finishes after it is dropped. */
    fun ImageView.loadImage(url: String?, headers: Map<String, String>?) {
        tag = url
        if (url.isNullOrBlank()) return setImageDrawable(null)
        cache.get(url)?.let { return setImageBitmap(it) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) { fetch(url, headers.orEmpty()) } ?: return@launch
            cache.put(url, bitmap)
            if (tag == url) setImageBitmap(bitmap)
        }
    }

    private fun fetch(url: String, headers: Map<String, String>): Bitmap? = try {
        val request = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
        client.newCall(request).execute().use { r -> if (r.isSuccessful) r.body?.byteStream()?.let(BitmapFactory::decodeStream) else null }
    } catch (e: Exception) {
        logError(e)
        null
    }
}
