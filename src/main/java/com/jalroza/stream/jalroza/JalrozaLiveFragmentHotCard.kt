package com.jalroza.stream.jalroza

import android.widget.FrameLayout
import android.widget.ImageView

/** Binds the hot card's poster and sizes the frame to fill its width at the bitmap's natural aspect. */
internal suspend fun JalrozaLiveFragment.bindHotPoster(p: String, iv: ImageView, top: FrameLayout) {
    val bm = LivePosters.get(p) ?: return
    iv.setImageBitmap(bm)
    top.post {
        val lp = top.layoutParams
        if (top.width > 0 && bm.width > 0) {
            // Integer math truncates: a 1080-wide frame with a 1280×720 bitmap gets height
            // 1080*720/1280 = 607.
            lp.height = top.width * bm.height / bm.width
            top.layoutParams = lp
        }
    }
}
