/*
 * Fetches a browse image at width w and shows it, leaving the view unchanged on null.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.widget.ImageView

suspend fun loadBrowseImage(url: String, w: String, iv: ImageView) {
    // "/t/p/original/x.jpg" with w154 becomes "/t/p/w154/x.jpg"; unlisted sizes stay.
    val clean = url.replace(Regex("/t/p/(original|w1280|w780|w500|w342)/"), "/t/p/$w/")
    val bitmap: Bitmap? = BrowseImages.get(clean)
    if (bitmap != null) iv.setImageBitmap(bitmap)
}
