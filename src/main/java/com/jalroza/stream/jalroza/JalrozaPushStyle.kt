/*
 * Decorates a notification builder the caller has already given an icon, title and text. The push
 * channel and type decide a tag label and a live flag. These fill a small layout, used for the
 * collapsed and heads-up views, and a big layout for the expanded view. The builder then gets a
 * decorated custom style. shrink limits the picture's size before it goes into the big layout.
 */
package com.jalroza.stream.jalroza

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.jalroza.stream.R

/**
 * Builds the custom notification layout: tag, title, body, an optional picture,
 * an ON AIR chip and a WATCH LIVE action for live events. Everything runs inside
 * runCatching; on failure it falls back to a big picture or big text style.
 */
object JalrozaPushStyle {

    /** Category tag per push type, falling back to the channel. */
    private fun tag(ch: String, type: String): String = when {
        // The first matching branch wins. Type "episode" on channel "live" is tagged LIVE NOW, and
        // type "shop" on channel "social" gives SHOP.
        ch == "live" || type == "live" -> "LIVE NOW"
        type == "episode" || ch == "episodes" -> "NEW EPISODE"
        type == "movie" || type == "tv" || ch == "releases" -> "NEW RELEASE"
        type == "lounge" -> "LOUNGE"
        type == "shop" -> "SHOP"
        type == "streak" -> "STREAK"
        type == "joined" || type == "left" || type == "kicked" -> "ROOM"
        ch == "social" -> "SOCIAL"
        ch == "updates" -> "UPDATE"
        else -> "JALROZA"
    }

    private fun fill(ctx: Context, rv: RemoteViews, title: String, body: String, tg: String, hot: Boolean) {
        rv.setTextViewText(R.id.vy_push_tag, tg)
        rv.setInt(R.id.vy_push_tag, "setBackgroundResource",
            if (hot) R.drawable.vy_push_tag_red else R.drawable.vy_push_tag_gold)
        // Live tags get white text on red. All others get the accent colour on gold.
        rv.setTextColor(R.id.vy_push_tag, if (hot) 0xFFFFFFFF.toInt() else jalrozaAccent(ctx))
        rv.setTextViewText(R.id.vy_push_title, title)
        rv.setTextColor(R.id.vy_push_title, jalrozaAccent(ctx))
        rv.setTextViewText(R.id.vy_push_body, body)
        rv.setViewVisibility(R.id.vy_push_body, if (body.isBlank()) View.GONE else View.VISIBLE)
    }

    /** Caps the picture width at 720 px, keeping the aspect ratio. */
    private fun shrink(b: android.graphics.Bitmap): android.graphics.Bitmap {
        val maxW = 720
        if (b.width <= maxW) return b
        // Example: a 1440×900 picture gives h = 900 × 720 / 1440 = 450. The floor of 1 stops a
        // very wide, thin picture from getting zero height.
        val h = (b.height * maxW.toFloat() / b.width).toInt().coerceAtLeast(1)
        return try {
            // Because Throwable is caught, a failed scale, even an out-of-memory error, keeps the
            // original bitmap.
            android.graphics.Bitmap.createScaledBitmap(b, maxW, h, true)
        } catch (t: Throwable) { b }
    }

    fun apply(
        ctx: Context,
        b: NotificationCompat.Builder,
        title: String,
        body: String,
        channel: String,
        type: String,
        pic: android.graphics.Bitmap?,
        pi: PendingIntent?
    ) {
        runCatching {
            // Either the channel or the type alone is enough to mark a push live.
            val live = channel == "live" || type == "live"
            val tg = tag(channel, type)

            // Collapsed and heads-up view.
            val small = RemoteViews(ctx.packageName, R.layout.vy_push_small)
            fill(ctx, small, title, body, tg, live)

            // Expanded.
            val big = RemoteViews(ctx.packageName, R.layout.vy_push_big)
            fill(ctx, big, title, body, tg, live)
            val hasPic = pic != null
            // A live push shows the banner even without a picture.
            big.setViewVisibility(R.id.vy_push_banner, if (live || hasPic) View.VISIBLE else View.GONE)
            if (hasPic) big.setImageViewBitmap(R.id.vy_push_pic, shrink(pic!!))
            big.setViewVisibility(R.id.vy_push_pic, if (hasPic) View.VISIBLE else View.GONE)
            big.setViewVisibility(R.id.vy_push_onair, if (live) View.VISIBLE else View.GONE)
            big.setTextViewText(R.id.vy_push_btitle, if (live) title else "")

            b.setCustomContentView(small)
            b.setCustomBigContentView(big)
            b.setCustomHeadsUpContentView(small)
            b.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            // Live pushes get a WATCH LIVE action.
            if (live && pi != null) b.addAction(0, "WATCH LIVE", pi)
        }.onFailure {
            // This runs after any throw above. Custom views set before the throw stay on the
            // builder, and only the style is replaced here.
            b.setStyle(
                if (pic != null)
                    NotificationCompat.BigPictureStyle().bigPicture(pic).setSummaryText(body)
                else
                    NotificationCompat.BigTextStyle().bigText(body)
            )
        }
    }
}
