package com.jalroza.stream.utils

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Fills the view like centerCrop, but the visible part of the image is placed by [cropXPercent] and
 * [cropYPercent] (0 keeps the left / top edge, 1 the right / bottom edge).
 */
class PercentageCropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    var cropXPercent = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
            applyCrop()
        }

    var cropYPercent = 0.5f
        set(value) {
            field = value.coerceIn(0f, 1f)
            applyCrop()
        }

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        applyCrop()
        return changed
    }

    private fun applyCrop() {
        val d = drawable ?: return
        val vw = width - paddingLeft - paddingRight
        val vh = height - paddingTop - paddingBottom
        val dw = d.intrinsicWidth
        val dh = d.intrinsicHeight
        if (vw <= 0 || vh <= 0 || dw <= 0 || dh <= 0) return
        val scale = maxOf(vw.toFloat() / dw, vh.toFloat() / dh)
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((vw - dw * scale) * cropXPercent, (vh - dh * scale) * cropYPercent)
        }
    }
}
