/*
 * Draws a circular avatar centred in the view. First comes a pulsing ring, then either a cropped
 * bitmap or a gradient with a text initial, and last a chip at the lower right. The animator runs
 * only while the view is attached, and each tick stores the pulse value and redraws. Shaders are
 * built on first draw and kept in fields. Setting bitmap or resizing clears the bitmap shader so
 * it is rebuilt for the new image or centre.
 */
package com.jalroza.stream.jalroza

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Circular avatar with a pulsing accent ring and a small "+" chip. It animates a 0→1 pulse
 * via a ValueAnimator. Shows either the bitmap, center-cropped into the circle, or a
 * gradient with a display-font initial.
 */
class AvatarView(ctx: Context, private val accent: Int, private val ink: Int) : View(ctx) {
    /**
     * Converts the dp sizes below to pixels; radius 66 becomes 132px at density 2.
     */
    private val density = ctx.resources.displayMetrics.density
    /**
     * Animation fraction from 0 to 1, read by onDraw for the ring's alpha and radius.
     */
    private var pulse = 0f
    private var anim: ValueAnimator? = null
    private var grad: Shader? = null
    private var bmpShader: Shader? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = obDisplay(ctx, 800); textAlign = Paint.Align.CENTER
    }

    var initial: String = "V"        // shown over the gradient when there's no image
        set(v) { field = v; invalidate() }
    var bitmap: Bitmap? = null      // shown center-cropped inside the circle
        set(v) { field = v; bmpShader = null; invalidate() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new animator is made on every attach; REVERSE makes pulse sweep 0→1 in 1.5s and back,
        // a 3s cycle.
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1500L; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
        }.also { it.start() }
    }
    override fun onDetachedFromWindow() { anim?.cancel(); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bmpShader = null
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // Radius is fixed in dp, not taken from the view size, so the ring needs roughly 158dp
        // square to avoid clipping.
        val r = 66f * density
        // pulsing ring (accent, fading as it grows)
        paint.shader = null; paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * density
        paint.color = accent
        // Alpha falls as the ring grows: pulse 0 gives 127, pulse 1 gives 38.
        paint.alpha = (((0.5f - pulse * 0.35f)) * 255).toInt()
        // Grows by up to 7%: 73dp at pulse 0, about 78.1dp at pulse 1.
        val ringR = 73f * density * (pulse * 0.07f + 1f)
        c.drawCircle(cx, cy, ringR, paint)
        // Back to opaque fill so the avatar body doesn't inherit the ring's fading alpha.
        paint.style = Paint.Style.FILL; paint.alpha = 255
        // Held locally so the null check and the shader build use the same bitmap.
        val bm = bitmap
        if (bm != null) {
            var sh = bmpShader
            if (sh == null) {
                sh = BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                val size = r * 2f
                // Cover-scale to the 2r square: with r=132px, a 200×100 bitmap gets max(1.32,
                // 2.64)=2.64 and becomes 528×264, so the circle crops its sides.
                val s = maxOf(size / bm.width, size / bm.height)
                val m = Matrix().apply {
                    setScale(s, s)
                    // Translating after scaling puts the scaled image's centre on the view centre.
                    postTranslate(cx - bm.width * s / 2f, cy - bm.height * s / 2f)
                }
                sh.setLocalMatrix(m)
                bmpShader = sh
            }
            paint.shader = sh
            c.drawCircle(cx, cy, r, paint)
        } else {
            var g = grad
            if (g == null) { g = cssLinear(r * 2f, r * 2f, 140f, intArrayOf(accent, 0xFF3A1018.toInt()), null); grad = g }
            // The gradient is built in a local 2r square, so the canvas is shifted to the square's
            // corner and the circle drawn at (r, r).
            c.save(); c.translate(cx - r, cy - r)
            paint.shader = g; c.drawCircle(r, r, r, paint); c.restore()
            // initial over the gradient, vertically centered
            textPaint.color = ink; textPaint.textSize = 28 * 2f * density
            val fm = textPaint.fontMetrics
            // Ascent is negative, so subtracting half of ascent+descent centres the glyph box on
            // cy.
            c.drawText(initial, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint)
        }
        // "+" chip
        paint.shader = null
        // Chip centre sits (r−17dp, r−21dp) from the avatar centre, about (49dp, 45dp) for r=66dp.
        val bx = cx + r + 2 * density - 19 * density
        val by = cy + r - 2 * density - 19 * density
        paint.color = INK; c.drawCircle(bx, by, 19 * density, paint)
        paint.color = TXT; c.drawCircle(bx, by, 16 * density, paint)
        // textPaint is shared with the initial, so colour and size are reset on every draw.
        textPaint.color = 0xFF111111.toInt(); textPaint.textSize = 18 * density
        val fm2 = textPaint.fontMetrics
        c.drawText("+", bx, by - (fm2.ascent + fm2.descent) / 2f, textPaint)
    }
}
