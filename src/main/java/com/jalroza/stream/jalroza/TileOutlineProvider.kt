/*
 * Rounds a view's full-size outline with 20dp corners.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class TileOutlineProvider(private val context: Context) : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        // At density 2.0 the radius is 40px.
        o.setRoundRect(0, 0, v.width, v.height, bDp(context, 20).toFloat())
    }
}
