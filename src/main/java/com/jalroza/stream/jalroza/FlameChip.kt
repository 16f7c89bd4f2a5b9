/*
 * Shows a numeric streak beside an animated flame. On attach, a main-thread coroutine scope
 * fetches the "/style" JSON on the IO dispatcher and reveals the chip only for a positive
 * "streak". The scope is replaced on every attach and cancelled on detach, so a late response is
 * dropped once the view is detached. Each onDraw paints the pill, an outer and an inner flame and
 * then the text, and then queues another frame 40ms later.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlin.math.sin

/** Animated flame streak chip: two bezier flame silhouettes (outer and
 *  inner) with two-frequency breathing + sway, on a translucent pill with the
 *  streak number. Loads /style → streak and stays hidden if it is 0. */
class FlameChip(c: Context) : TextView(c) {

    private val density = c.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val path = Path()
    /**
     * Stays null until the first attach.
     */
    private var scope: CoroutineScope? = null

    init {
        textSize = 12f
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        // The 22dp left padding leaves room for the flame, which is centred at 11dp.
        setPadding((22 * density).toInt(), (3 * density).toInt(),
            (10 * density).toInt(), (3 * density).toInt())
        visibility = GONE            // reveal only when the API confirms a streak
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Cancels any earlier scope so that two attaches without a detach never leave two fetches
        // running.
        scope?.cancel()
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob()).also { s ->
            s.launch {
                val json: JSONObject? = withContext(Dispatchers.IO) { JalrozaApi.get("/style") }
                // A null response or a missing key falls back to 0, which leaves the chip hidden.
                // The text is set on the main dispatcher.
                val streak = json?.optInt("streak", 0) ?: 0
                if (streak > 0) { text = "$streak"; visibility = VISIBLE }
                // else stays GONE
            }
        }
    }

    override fun onDetachedFromWindow() {
        scope?.cancel()
        super.onDetachedFromWindow()
    }

    private fun flame(c: Canvas, cx: Float, base: Float, h: Float, sway: Float, topCol: Int, bottomCol: Int) {
        // The belly control points sit at 0.95·half ≈ 0.68h from centre, which makes the widest
        // part of the flame near its base.
        val half = h * 0.72f
        path.reset()
        path.moveTo(cx, base)                                   // base center
        path.cubicTo(cx - half * 0.95f, base - h * 0.10f,       // left belly
            cx - half * 0.55f, base - h * 0.60f,                // left shoulder
            cx + sway, base - h)                                // tip (swayed)
        path.cubicTo(cx + half * 0.55f, base - h * 0.60f,       // right shoulder
            cx + half * 0.95f, base - h * 0.10f,                // right belly
            cx, base)                                           // back to base
        path.close()
        // Resetting clears the previous gradient and colour, because one Paint is shared by the
        // pill and both flames.
        paint.reset(); paint.isAntiAlias = true
        // The gradient is vertical, so topCol sits at the tip and bottomCol at the base.
        paint.shader = LinearGradient(0f, base - h, 0f, base,
            topCol, bottomCol, Shader.TileMode.CLAMP)
        c.drawPath(path, paint)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val hgt = height.toFloat()
        val t = SystemClock.uptimeMillis().toDouble()
        // pill glass
        paint.reset(); paint.isAntiAlias = true
        paint.color = 0x33FF7A2B
        box.set(0f, 0f, w, hgt)
        canvas.drawRoundRect(box, hgt / 2f, hgt / 2f, paint)
        // flames — two-frequency breathing
        val breathe = 1f + sin(t / 110.0).toFloat() * 0.10f + sin(t / 47.0).toFloat() * 0.05f
        val sway = density * 1.2f * sin(t / 230.0).toFloat()
        // For example, at hgt=24 with breathe=1, the base is at 20.16 and the outer tip at 20.16 −
        // 14.88 ≈ 5.3.
        val cx = 11f * density; val base = hgt * 0.84f
        flame(canvas, cx, base, hgt * 0.62f * breathe, sway, 0xFFFF3B2E.toInt(), 0xFFFFB02E.toInt())
        // The inner flame is about half the height of the outer one and sways half as far, so it
        // reads as the core.
        flame(canvas, cx, base, hgt * 0.34f * breathe, sway * 0.5f, 0xFFFFD45A.toInt(), 0xFFFFF3B0.toInt())
        super.onDraw(canvas)                 // text above the flame
        // The redraw loop runs only while onDraw itself runs, and a GONE chip is not drawn.
        postInvalidateDelayed(40L)
    }
}
