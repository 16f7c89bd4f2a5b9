/*
 * Slides an entry banner in across the top of a host FrameLayout. The banner holds an avatar, a
 * small caption and the styled name, drawn over a background built from the banner JSON. show()
 * builds the banner and starts its animation at once when none is running. Otherwise it queues a
 * repeat of the same show() call. The exit animation's end action removes the banner, clears busy
 * and starts the next queued call.
 */
package com.jalroza.stream.jalroza

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Walk-in banner: slides a joiner's look, styled name and banner in over
 * the lounge, one banner at a time, with a short queue for the rest.
 */
internal object LoungeWalkIn {

    /**
     * Deferred show() calls, run oldest first, with no more than three held by show().
     */
    private val queue = ArrayList<() -> Unit>()
    /**
     * Set when a banner starts and cleared only when its exit animation ends or reset() is called.
     */
    private var busy = false

    /** Local day code as yyyyMMdd. */
    fun day(): String =
        SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * Drops every pending banner and lets the next show() start at once, even while a banner is
     * still on screen.
     */
    fun reset() { busy = false; queue.clear() }

    fun show(
        host: FrameLayout,
        name: String, look: String, disc: Int,
        photo: android.graphics.Bitmap?,
        bannerJson: String, nameJson: String
    ) {
        // A detached host gets no banner, and nothing is queued for it.
        if (!host.isAttachedToWindow) return
        val task = { run {
        val c = host.context
        val root = FrameLayout(c)
        root.background = BannerDrawable.make(bannerJson, c.px(14))
        root.elevation = c.px(8).toFloat()
        root.clipToOutline = true
        root.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(v: View, o: android.graphics.Outline) {
                o.setRoundRect(0, 0, v.width, v.height, c.px(14).toFloat())
            }
        }
        // When true, the caption and name use dark text; otherwise they use white text.
        val light = BannerDrawable.light(bannerJson)

        val row = LinearLayout(c)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(c.px(14), c.px(9), c.px(14), c.px(9))

        val av = RingAvatar(c)
        av.gravity = Gravity.CENTER
        av.textSize = 16f
        av.setTypeface(null, Typeface.BOLD)
        av.setTextColor(Color.WHITE)
        av.text = name.take(1).uppercase(Locale.ROOT)
        // An empty look falls back to "ember".
        av.setup(disc, look.ifEmpty { "ember" })
        av.photo = photo
        row.addView(av, LinearLayout.LayoutParams(c.px(46), c.px(46)))

        val col = LinearLayout(c)
        col.orientation = LinearLayout.VERTICAL
        col.setPadding(c.px(12), 0, 0, 0)
        val sub = TextView(c)
        sub.text = "NOW ENTERING"
        sub.textSize = 10f
        sub.letterSpacing = 0.22f
        sub.typeface = Typeface.MONOSPACE
        sub.setTextColor(if (light) 0xCC1A1305.toInt() else 0xCCFFFFFF.toInt())
        col.addView(sub)
        val nm = TextView(c)
        nm.text = name
        nm.textSize = 22f
        nm.maxLines = 1
        nm.ellipsize = android.text.TextUtils.TruncateAt.END
        nm.setTextColor(if (light) 0xFF1A1305.toInt() else 0xFFFFFFFF.toInt())
        // Runs after the default colour is set, so a flat style colour can replace it.
        NameStyle.apply(nm, nameJson, light)
        col.addView(nm)
        row.addView(col, LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        root.addView(row, FrameLayout.LayoutParams(-1, -2))
        root.addView(ShineView(c), FrameLayout.LayoutParams(-1, -1))

        // The travel distance is the wider of the host and c.px(360). A host with zero width
        // before layout still moves the banner a full c.px(360).
        val w0 = host.width.coerceAtLeast(c.px(360))
        val lp = FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
            leftMargin = c.px(10); rightMargin = c.px(10)
            topMargin = c.px(8)
        }
        host.addView(root, lp)
        root.translationX = -w0.toFloat()
        // The timeline is a 420 ms slide in, a 1700 ms hold, then a 380 ms slide right with a
        // fade, about 2.5 s per banner.
        root.animate().translationX(0f).setDuration(420)
            .setInterpolator(DecelerateInterpolator(2f))
            .withEndAction {
                root.animate().translationX(w0.toFloat()).alpha(0f)
                    .setStartDelay(1700).setDuration(380)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction {
                        host.removeView(root)
                        // Busy is cleared before the queue is popped, so the replayed show()
                        // passes its busy check and runs immediately.
                        busy = false
                        if (queue.isNotEmpty()) queue.removeAt(0).invoke()
                    }.start()
            }.start()
        }
        }
        // Calls made while a banner runs are queued up to three, and any further ones are dropped.
        if (busy) {
            // Retry the whole show() once the current banner has left.
            if (queue.size < 3) queue.add { show(host, name, look, disc, photo, bannerJson, nameJson) }
        } else {
            busy = true
            task()
        }
    }
}
