package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import androidx.core.content.res.ResourcesCompat
import com.jalroza.stream.R
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// ===================================================================
//  Shared onboarding layer: theme colours, fonts, easing curves,
//  gradient and blur helpers, and the theme bubble data.
// ===================================================================

private fun obDisplay(ctx: Context, weight: Int): Typeface {
    // Bricolage Grotesque when it loads, else the default face. Numeric
    // weight on API 28+; below that, weights from 600 up fall back to bold.
    val base = dispBase ?: ((try { ResourcesCompat.getFont(ctx, R.font.bricolage_grotesque) }
        catch (_: Exception) { null }) ?: Typeface.DEFAULT).also { dispBase = it }
    // Typeface.create with a numeric weight exists only from API 28.
    if (Build.VERSION.SDK_INT >= 28) return Typeface.create(base, weight, false)
    return if (weight >= 600) Typeface.create(base, Typeface.BOLD) else base
}
/**
 * Set on the first call, and the fallback face is cached too, so a failed font load is not
 * retried; later contexts are not used for loading.
 */
private var dispBase: Typeface? = null
private var monoBase: Typeface? = null
private fun obMono(ctx: Context): Typeface = monoBase ?: ((try {
    ResourcesCompat.getFont(ctx, R.font.dm_mono_regular) } catch (_: Exception) { null }) ?: Typeface.MONOSPACE)
    .also { monoBase = it }
/** CSS `linear-gradient` on a rect: the line through the centre at deg. */
private fun cssLinear(w: Float, h: Float, deg: Float, colors: IntArray, pos: FloatArray): LinearGradient {
    val a = Math.toRadians(deg.toDouble())
    val dx = sin(a).toFloat(); val dy = -cos(a).toFloat()
    // The length is the rect's extent along the gradient direction, so the corners reach the end
    // colours. Example: at 90° on a 200x100 rect, dx = 1 and dy = 0, so len = 200 and the line
    // runs from (0, 50) to (200, 50). At 0°, it runs from the bottom edge to the top edge.
    val len = abs(w * dx) + abs(h * dy)
    val cx = w / 2f; val cy = h / 2f
    return LinearGradient(cx - dx * len / 2f, cy - dy * len / 2f,
        cx + dx * len / 2f, cy + dy * len / 2f, colors, pos, Shader.TileMode.CLAMP)
}
/** Horizontal tilt, in degrees. */
private const val TILT_X = 58f
/** Blur only exists in RenderEffect (API 31+): on older systems blurs are
 *  skipped. A radius of 0.1 or less clears the effect. */
private fun blurEffect(v: View, px: Float) {
    // Below API 31 this does nothing, so views stay unblurred.
    if (Build.VERSION.SDK_INT >= 31) v.setRenderEffect(
        if (px <= .1f) null else RenderEffect.createBlurEffect(px, px, Shader.TileMode.CLAMP))
}

private const val INK = 0xFF06060A.toInt()
private const val PANEL = 0xB8121218.toInt()
private const val LINE = 0x1FFFFFFF
private const val TXT = 0xFFF4F1EA.toInt()
private const val MUTE = 0xFF9A98A3.toInt()
private const val GOLD = 0xFFF2B33D.toInt()
private const val REDC = 0xFFE2483E.toInt()
private const val ERRC = 0xFFFF6B6B.toInt()

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * The same control points as the CSS "ease" curve.
 */
private val EASE = PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
/**
 * Fast start and a long settle; every y value lies in 0..1, so there is no overshoot.
 */
private val SPRING = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)

/** Hue pairs, in degrees. */
private val HUES = arrayOf(
    intArrayOf(18, 340), intArrayOf(200, 260), intArrayOf(350, 20), intArrayOf(40, 10),
    intArrayOf(160, 200), intArrayOf(280, 320), intArrayOf(30, 50), intArrayOf(0, 350),
    intArrayOf(220, 190), intArrayOf(10, 30), intArrayOf(300, 260), intArrayOf(130, 170))

/** Theme bubbles: id, label, two layout numbers and the genres each one stands for. */
private val BUBBLES = listOf(
    Bub("movies", "Movies", 8, 6, listOf("Action", "Epic", "Sci-fi", "Thriller")),
    Bub("series", "Series", 110, 50, listOf("Drama", "Mystery", "Horror")),
    Bub("anime", "Anime", 20, 120, listOf("Anime")),
    Bub("live", "Live sports", 130, 170, listOf("Live")),
    Bub("bollywood", "Bollywood", 14, 200, listOf("Reality", "Biopic")),
    Bub("pakistani", "Pakistani dramas", 70, 255, listOf("Show", "Drama")),
    Bub("turkish", "Turkish epics", 10, 310, listOf("Epic")),
    Bub("kids", "Kids", 150, 330, listOf("Anime")))
