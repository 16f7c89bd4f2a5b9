/*
 * Builds an off-screen share card (an honors strip with a mini ring avatar and the styled name,
 * the quoted message, a divider and a footer), renders it to a PNG in the shared Pictures album
 * and opens a share chooser for it. Every view is created here and never attached to a window. The
 * order matters: the holder is measured and laid out before it is drawn, the image row is inserted
 * before its stream is written, and only a successful save sets the URI that the send intent
 * carries.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object LoungeShare {
    // renders a themed PNG card into the Pictures/Jalroza album and shares it
    fun share(a: Activity, name: String, body: String, look: String, disc: Int, photo: Bitmap?, bannerJson: String, nameJson: String, gold: Int) {
        // MediaStore's RELATIVE_PATH column needs API 29, so older devices get a toast and nothing
        // is built.
        if (Build.VERSION.SDK_INT < 29) { Toast.makeText(a, "Share cards need Android 10 or newer", Toast.LENGTH_SHORT).show(); return }
        val ctx: Context = a
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = pill(0xFF0D0A08.toInt(), px(ctx, 18).toFloat(), gold, px(ctx, 2))
            // The outline provider uses the same radius as the pill background, so the clip
            // follows the card's rounded border instead of its square bounds.
            clipToOutline = true
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: android.view.View, o: android.graphics.Outline) {
                    o.setRoundRect(0, 0, view.width, view.height, px(ctx, 18).toFloat())
                }
            }
        }
        // honors strip: mini ring avatar + the user's name (banner background when they have one)
        val banner = bannerJson.length > 0
        // BannerDrawable.light is only consulted when there is a banner; an empty bannerJson means
        // the gradient strip and white name text.
        val bannerLight = banner && BannerDrawable.light(bannerJson)
        val honors = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(px(ctx, 14), px(ctx, 12), px(ctx, 14), px(ctx, 12))
            background = if (banner) BannerDrawable.make(bannerJson, 0)
                else GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF3A0A0F.toInt(), 0xFF1A0D08.toInt(), 0xFF2D1F0A.toInt()))
        }
        val mini = RingAvatar(ctx).apply {
            gravity = android.view.Gravity.CENTER
            textSize = 15f; setTypeface(null, android.graphics.Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt())
            // Takes the first character of the name, so an empty name leaves the avatar with no
            // letter.
            text = name.take(1).uppercase(); setup(disc, look); this.photo = photo
        }
        honors.addView(mini, LinearLayout.LayoutParams(px(ctx, 40), px(ctx, 40)))
        val nameTv = TextView(ctx).apply {
            text = name; textSize = 20f; setPadding(px(ctx, 10), 0, 0, 0)
            // The default colour is set first, and NameStyle.apply then runs with the same
            // bannerLight flag.
            setTextColor(if (bannerLight) 0xFF1A1305.toInt() else 0xFFFFFFFF.toInt())
            NameStyle.apply(this, nameJson, bannerLight)
        }
        honors.addView(nameTv)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        card.addView(honors, LinearLayout.LayoutParams(-1, -2))
        val msg = TextView(ctx).apply {
            text = "\"" + body + "\""
            textSize = 20f; setTypeface(android.graphics.Typeface.create("sans-serif-black", android.graphics.Typeface.NORMAL))
            setTextColor(0xFFF4EAD8.toInt()); setLineSpacing(0f, 1.15f)
            setPadding(px(ctx, 18), px(ctx, 18), px(ctx, 18), px(ctx, 18))
        }
        card.addView(msg, LinearLayout.LayoutParams(-1, -2))
        card.addView(android.view.View(ctx).apply { setBackgroundColor(0xFF2A211A.toInt()) }, LinearLayout.LayoutParams(-1, px(ctx, 1)))
        val foot = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(px(ctx, 14), px(ctx, 9), px(ctx, 14), px(ctx, 10))
        }
        foot.addView(TextView(ctx).apply {
            text = "JALROZA LOUNGE"; textSize = 11f; letterSpacing = 0.18f
            typeface = android.graphics.Typeface.MONOSPACE; setTextColor(gold)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        foot.addView(TextView(ctx).apply {
            text = "download.lounge.example"; textSize = 11f; typeface = android.graphics.Typeface.MONOSPACE; setTextColor(gold)
        })
        card.addView(foot, LinearLayout.LayoutParams(-1, -2))

        val holder = FrameLayout(ctx).apply { setBackgroundColor(0xFF0B0806.toInt()); setPadding(px(ctx, 16), px(ctx, 16), px(ctx, 16), px(ctx, 16)) }
        holder.addView(card, FrameLayout.LayoutParams(-1, -2))
        // Width is fixed at px(ctx, 340) while the height is unspecified, so the card grows with
        // the message; without measure and layout the detached views would draw at zero size.
        holder.measure(android.view.View.MeasureSpec.makeMeasureSpec(px(ctx, 340), android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED))
        holder.layout(0, 0, holder.measuredWidth, holder.measuredHeight)
        // Upscales narrow renders to about 1080 px wide, e.g. a 540 px holder gives scale 2 and a
        // 1080 px bitmap; holders 1080 px or wider keep scale 1.
        val scale = Math.max(1f, 1080f / holder.measuredWidth)
        var outUri: Uri? = null
        try {
            val done = Bitmap.createBitmap((holder.measuredWidth * scale).toInt(), (holder.measuredHeight * scale).toInt(), Bitmap.Config.ARGB_8888)
            val cvs = Canvas(done); cvs.scale(scale, scale); holder.draw(cvs)
            val cv = ContentValues().apply {
                // The millisecond timestamp gives each save its own file name.
                put(MediaStore.Images.Media.DISPLAY_NAME, "jalroza_lounge_" + System.currentTimeMillis() + ".png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Jalroza")
            }
            // A null insert is turned into an exception so that it reaches the same toast path.
            val uri = a.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: throw IllegalStateException("no uri")
            outUri = uri
            // use closes the stream after writing; PNG is lossless, so the quality value of 100
            // has no effect.
            a.contentResolver.openOutputStream(uri)?.use { done.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Exception) { Toast.makeText(ctx, "Could not make the card", Toast.LENGTH_SHORT).show(); return }
        try {
            val si = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(android.content.Intent.EXTRA_STREAM, outUri)
                putExtra(android.content.Intent.EXTRA_TEXT, "From the Jalroza Lounge. Get the app: https://download.lounge.example")
                // Without this grant the receiving app could not read the content URI.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            a.startActivity(android.content.Intent.createChooser(si, "Share card"))
        } catch (e: Exception) { Toast.makeText(ctx, "Could not make the card", Toast.LENGTH_SHORT).show() }
    }
}
