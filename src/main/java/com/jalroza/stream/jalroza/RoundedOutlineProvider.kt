/*
 * Gives views a rounded-rectangle outline over their full bounds with a fixed pixel radius.
 */
package com.jalroza.stream.jalroza

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class RoundedOutlineProvider(private val px: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, o: Outline) {
        o.setRoundRect(0, 0, view.width, view.height, px)
    }
}
