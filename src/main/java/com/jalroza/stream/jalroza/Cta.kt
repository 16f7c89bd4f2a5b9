/*
 * Draws a rounded call-to-action label and sweeps a light band across it. The band's position
 * comes from `progress`, which is shared between two parts: the animator created in
 * onAttachedToWindow writes it, and onDraw reads it. onSizeChanged builds the clip path and
 * gradient shader that onDraw depends on, so the sheen appears only after the view has been sized.
 * Detaching cancels the animator and hides the band again.
 */
package com.jalroza.stream.jalroza

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

// Call-to-action button: rounded fill plus a white sheen that sweeps across
// it repeatedly, starting 2s after the view is attached.
internal class Cta(ctx: Context) : TextView(ctx) {
    private val density = ctx.resources.displayMetrics.density
    private val sheen = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()
    private var progress = -1f            // <0 = sheen hidden
    private var anim: ValueAnimator? = null

    init {
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        typeface = obDisplay(ctx, 800)
    }

    /** Background fill + paired label color. */
    fun paintWith(bg: Int, ink: Int) {
        setTextColor(ink)
        background = GradientDrawable().apply {
            // The 16dp radius matches the clip path built in onSizeChanged, so the sheen never
            // spills past the rounded fill.
            cornerRadius = 16f * density; setColor(bg)
        }
    }

    /** Disabled = opacity 0.35. */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Alpha applies to the whole view, so the label, the fill and any sheen all dim together.
        alpha = if (enabled) 1f else 0.35f
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        clip.reset()
        clip.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()),
            16f * density, 16f * density, Path.Direction.CW)
        // horizontal white sheen: transparent - 40% white - transparent
        val mask = intArrayOf(0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF)
        // The gradient spans -0.1w to 0.1w around the local origin, so the band is 0.2w wide.
        // CLAMP keeps everything outside it transparent; for example, at w=300 the band runs from
        // -30 to 30 before translation.
        sheen.shader = LinearGradient(w * -0.1f, 0f, w * 0.1f, 0f, mask,
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3600L
            startDelay = 2000L          // 2s after attach
            repeatCount = ValueAnimator.INFINITE
            interpolator = EASE
            // Each frame stores the new fraction and redraws, which is the only path by which the
            // sheen moves.
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        anim?.cancel()
        // While a newly attached animator waits out its start delay, progress stays negative, so
        // no stale sheen is drawn.
        progress = -1f
        super.onDetachedFromWindow()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)                 // text drawn under the sheen
        if (progress < 0f) return
        val w = width.toFloat()
        // At w=300, progress 0 gives x=-150 and progress 1 gives x=450. The band therefore starts
        // off the left edge and finishes past the right edge.
        val x = -w * 0.5f + progress * (w * 2f)   // -0.5w - 1.5w (soft cross)
        c.save()
        c.clipPath(clip)
        c.translate(x, 0f)
        // The rect from -w to w covers the band wherever it has been translated, and the clip
        // trims it to the rounded shape.
        c.drawRect(-w, 0f, w, height.toFloat(), sheen)
        c.restore()
    }
}
