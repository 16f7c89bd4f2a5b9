package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Profile photos: upload and remove the account's photo, and a memory cache of downloaded ones keyed by avatarPath. */
object JalrozaPhotos {
    private val mem = LruCache<String, Bitmap>(16)
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** (avatarPath, null) when the server took the photo, else (null, message). */
    suspend fun upload(bytes: ByteArray, mime: String): Pair<String?, String?> {
        val res = JalrozaApi.post("/profile/photo", mapOf("image" to Base64.encodeToString(bytes, Base64.NO_WRAP), "mime" to mime))
            ?: return null to "No connection"
        val path = res.optString("avatarPath")
        if (res.optBoolean("ok") && path.isNotBlank()) return path to null
        return null to res.optString("message").ifBlank { "Upload failed" }
    }

    suspend fun removePhoto(): Boolean = accountCall("DELETE", "/profile/photo").first

    fun cached(path: String): Bitmap? = mem.get(path)

    /** Downloads the photo into the cache, then runs done on the main thread (also when the download failed). */
    fun fetch(path: String, done: () -> Unit) {
        io.execute {
            try {
                val url = URL(if (path.startsWith("http")) path else JalrozaApi.BASE + path)
                val c = url.openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 15_000
                val own = !path.startsWith("http") || (url.protocol == "https" && url.host.equals(URL(JalrozaApi.BASE).host, ignoreCase = true))
                if (own && JalrozaApi.token.isNotBlank()) c.setRequestProperty("Authorization", "Bearer ${JalrozaApi.token}")
                val bmp = c.inputStream.use { BitmapFactory.decodeStream(it) }
                if (bmp != null) mem.put(path, bmp)
            } catch (_: Exception) {}
            main.post(done)
        }
    }
}
