package com.jalroza.stream.jalroza

import android.widget.FrameLayout
import android.widget.ImageView

/** Binds a live card's poster and sizes the frame to fill its width at the bitmap's natural aspect. */
internal suspend fun JalrozaLiveFragment.bindLivePoster(p: String, iv: ImageView, top: FrameLayout) {
    val bm = LivePosters.get(p) ?: return
    iv.setImageBitmap(bm)
    // Posted so top.width is read after layout; while width is still zero, the height stays
    // unchanged.
    top.post {
        val lp = top.layoutParams
        if (top.width > 0 && bm.width > 0) {
            lp.height = top.width * bm.height / bm.width
            top.layoutParams = lp
        }
    }
}
