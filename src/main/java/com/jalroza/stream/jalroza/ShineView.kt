package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

/** A light sweep across the view it overlays (the walk-in banner): one pass every 1.6 s. */
class ShineView(c: Context) : View(c) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val t = SystemClock.uptimeMillis() % 1600L / 1600f
        val x = t * w * 1.6f - w * 0.3f
        val band = w * 0.15f
        p.shader = LinearGradient(x - band, 0f, x + band, h, intArrayOf(0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, p)
        postInvalidateDelayed(40)
    }
}
