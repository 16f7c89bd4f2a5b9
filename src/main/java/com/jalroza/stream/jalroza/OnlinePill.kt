/*
 * Shows a status label as a small green pill with a pulsing dot at its left. Text assigned to it
 * loses a leading '●' marker plus the spaces after it, because the dot is drawn instead. Each
 * onDraw paints the pill and dot first and then lets TextView draw the text on top. It then
 * schedules another frame after 40 ms, so the pulse keeps animating while the view is drawn.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.widget.TextView
import kotlin.text.trimStart

class OnlinePill(c: Context) : TextView(c) {
    private val density = c.resources.displayMetrics.density
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()

    init {
        // The 22dp left padding reserves space for the dot, which is centred 11dp from the left
        // edge.
        setPadding((22 * density).toInt(), (3 * density).toInt(), (10 * density).toInt(), (3 * density).toInt())
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // The marker is stripped only when more text follows it, so a lone '●' is kept as is.
        super.setText(
            if (text != null && text.length > 1 && text[0] == '●') text.subSequence(1, text.length).trimStart() else text,
            type
        )
    }

    override fun onDraw(canvas: Canvas) {
        // Width = text + padding; the left padding leaves room for the dot.
        val lw = if (layout != null && layout.lineCount > 0) layout.getLineWidth(0) else 0f
        // The pill width comes from the padding plus the first text line's width, not from the
        // view width. So the pill hugs the text even when the view is wider.
        val w = paddingLeft + lw + paddingRight
        val h = height.toFloat()
        box.set(0f, 0f, w, h)
        bg.color = 0x2B3DDC84 // faint green pill
        canvas.drawRoundRect(box, h / 2f, h / 2f, bg)

        // Pulsing green dot
        val phase = (SystemClock.uptimeMillis() % 1500L) / 1500f
        // The halo fades from alpha 140 to 0 over each 1500 ms cycle while its radius grows from
        // 3.5dp to 8.5dp. At phase 0.5, for example, alpha is 70 and the radius is 6dp.
        dot.color = 0x3DDC84 or (((1f - phase) * 140).toInt() shl 24)
        canvas.drawCircle(11f * density, h / 2f, (phase * 5f + 3.5f) * density, dot)
        dot.color = 0xFF3DDC84.toInt()
        canvas.drawCircle(11f * density, h / 2f, 3.5f * density, dot)

        super.onDraw(canvas)
        postInvalidateDelayed(40)
    }
}
