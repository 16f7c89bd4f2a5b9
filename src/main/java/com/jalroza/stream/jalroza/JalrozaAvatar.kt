package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.widget.ImageView
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.R
import com.jalroza.stream.utils.UIHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/** Renders the signed-in Jalroza user's avatar (photo if set, else initial) into an ImageView. */
object JalrozaAvatar {
    @Volatile private var cachedToken: String = ""
    @Volatile private var cachedName: String = ""
    @Volatile private var cachedPhoto: String = ""

    /** Call when account changes (sign-in/out) so we refetch the photo. */
    fun invalidate() { cachedToken = ""; cachedName = ""; cachedPhoto = "" }

    private fun show(iv: ImageView, name: String, file: String) {
        val photo = if (file.isEmpty()) null else JalrozaPhotos.cached(file)
        iv.setImageBitmap(circle(name.take(1).uppercase(Locale.ROOT), photo))
        // Photo not in cache yet -> download, then repaint if still current.
        if (file.isNotEmpty() && photo == null) {
            iv.post {
                JalrozaPhotos.fetch(file) {
                    // Repaint only if this file is still the current photo, so a late download
                    // can't overwrite a newer account's avatar.
                    if (cachedPhoto == file) iv.setImageBitmap(circle(name.take(1).uppercase(Locale.ROOT), JalrozaPhotos.cached(file)))
                }
            }
        }
    }

    /** A circular bitmap: dark fill with a gold ring, showing the initial, or the photo if provided. */
    private fun circle(initial: String, photo: Bitmap? = null): Bitmap {
        val size = 96
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL
        p.color = 0xFF1A1A1A.toInt()
        c.drawCircle(size / 2f, size / 2f, size / 2f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 6f
        p.color = 0xFFD4AF37.toInt()
        // Radius minus half the 6px stroke keeps the ring inside the 96px bitmap; it spans radius
        // 42..48.
        c.drawCircle(size / 2f, size / 2f, size / 2f - 3f, p)
        if (photo == null) {
            p.style = Paint.Style.FILL
            p.textSize = size / 2f
            p.typeface = Typeface.DEFAULT_BOLD
            p.textAlign = Paint.Align.CENTER
            // ascent is negative, so this offset centres the glyph vertically on the baseline.
            val y = size / 2f - (p.descent() + p.ascent()) / 2f
            c.drawText(initial, size / 2f, y, p)
        } else {
            // Crop the photo to a circle that fits inside the ring.
            val pad = 6f
            val path = Path().apply { addCircle(size / 2f, size / 2f, size / 2f - pad, Path.Direction.CW) }
            c.save()
            c.clipPath(path)
            c.drawBitmap(photo, null, RectF(pad, pad, size - pad, size - pad), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            c.restore()
        }
        return bmp
    }

    /**
     * A getter, so each access draws a new bitmap.
     */
    private val placeholder: Bitmap get() = circle("V")

    /** Set the avatar for [iv]. Falls back to the default icon when signed out. */
    fun apply(iv: ImageView?) {
        if (iv == null) return
        val token = JalrozaApi.token
        if (token.isBlank()) {
            cachedToken = ""; cachedName = ""
            iv.setImageResource(R.drawable.ic_outline_account_circle_24)
            return
        }
        if (cachedToken == token && cachedName.isNotBlank()) {
            show(iv, cachedName, cachedPhoto)
            return
        }
        // Signed in: show a placeholder until we know the name/avatar.
        iv.setImageBitmap(placeholder)
        CoroutineScope(Dispatchers.IO).launch {
            val me = JalrozaApi.get("/auth/me")
            val user = me?.optJSONObject("user")
            val name = (user?.optString("name") ?: "").ifBlank { user?.optString("email") ?: "" }
            // Failed request or nameless user keeps the placeholder and caches nothing, so the
            // next apply retries.
            if (name.isBlank()) return@launch
            // The account may have changed while the request was in flight.
            if (JalrozaApi.token != token) return@launch
            // cachedName is only set non-blank here, which is what the cache check in apply
            // requires.
            cachedToken = token; cachedName = name
            // A JSON null can come back as the text "null"; treat it as no photo.
            cachedPhoto = user?.optString("avatarPath", "")?.let { if (it == "null") "" else it } ?: ""
            // This runs on an IO thread, so the view is updated through post.
            iv.post { if (JalrozaApi.token == token) show(iv, name, cachedPhoto) }
        }
    }

    /** Tapping the avatar opens sign-in (signed out) or account settings (signed in). */
    fun onTap() {
        if (JalrozaApi.token.isBlank()) {
            JalrozaAuthGate.requestLogin?.invoke()
        } else {
            UIHelper.navigate(CommonActivity.activity, R.id.action_navigation_global_to_navigation_settings_account)
        }
    }
}
