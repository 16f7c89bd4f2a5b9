/*
 * HsvColor holds a colour as hue, saturation, value and alpha, and converts to and from Compose
 * Color through Android's colorToHSV and Compose's Color.hsv. DoubleColorPicker draws a hue ring
 * and a saturation disc on one Canvas, and it sends taps and drags through the local pick
 * function. pick reads the current colour from the color lambda and reports a changed copy through
 * onColorChange. The picker keeps no state of its own, so the next frame shows a change only when
 * the caller feeds the new value back through color.
 */
package com.jalroza.stream4.compose.colorpicker

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min

/** A colour as hue (0..360), saturation and value (0..1), with alpha. */
data class HsvColor(val hue: Float, val saturation: Float, val value: Float, val alpha: Float = 1f) {
    /**
     * Each 0..1 channel is scaled to 0..255 with truncation (0.5 becomes 127) and packed into an
     * ARGB int for colorToHSV, which fills the array; alpha bypasses that and is kept as the
     * original float.
     */
    constructor(color: Color) : this(FloatArray(3).also {
        android.graphics.Color.colorToHSV(android.graphics.Color.argb(
            (color.alpha * 255).toInt(), (color.red * 255).toInt(), (color.green * 255).toInt(), (color.blue * 255).toInt()), it)
    }, color.alpha)

    private constructor(hsv: FloatArray, alpha: Float) : this(hsv[0], hsv[1], hsv[2], alpha)

    /**
     * Each component is clamped, so a copy with hue 400 or saturation 1.2 still reaches Color.hsv
     * as 360 and 1.
     */
    fun toColor(): Color = Color.hsv(hue.coerceIn(0f, 360f), saturation.coerceIn(0f, 1f), value.coerceIn(0f, 1f), alpha)

    /**
     * Each channel getter builds a whole Color again, so reading red, green and blue converts
     * three times.
     */
    val red: Float get() = toColor().red
    val green: Float get() = toColor().green
    val blue: Float get() = toColor().blue
}

/**
 * A hue ring of [thickness] around a disc: a touch on the ring picks the hue, a touch in the disc
 * the saturation (by its distance from the centre).
 */
@Composable
fun DoubleColorPicker(
    color: () -> HsvColor,
    onColorChange: (HsvColor) -> Unit,
    modifier: Modifier = Modifier,
    thickness: Dp,
) {
    // The ring is the outer ring pixels of a circle with radius min(width, height) / 2 centred on
    // the canvas.
    fun pick(at: Offset, width: Float, height: Float, ring: Float) {
        val c = Offset(width / 2, height / 2)
        val radius = min(width, height) / 2
        val d = hypot(at.x - c.x, at.y - c.y)
        val current = color()
        // Example: on a 200x200 canvas with ring 20, radius is 100; a touch 85 px from the centre
        // is at least 80, so it sets the hue. Touches outside the circle, such as a corner at
        // about 141 px, also count as the ring.
        if (d >= radius - ring) {
            // Because screen y grows downward, atan2 gives -180..180 degrees clockwise from the
            // right; adding 360 and taking the remainder maps this to 0..360, so -90 becomes 270.
            val hue = (Math.toDegrees(atan2((at.y - c.y).toDouble(), (at.x - c.x).toDouble())).toFloat() + 360f) % 360f
            onColorChange(current.copy(hue = hue))
        } else {
            // Saturation is distance over the disc radius, so 40 / 80 gives 0.5; value is raised
            // to at least 0.2 and otherwise kept.
            onColorChange(current.copy(saturation = (d / (radius - ring)).coerceIn(0f, 1f), value = maxOf(current.value, 0.2f)))
        }
    }
    // Taps and drags have separate pointerInput blocks, so each detector runs in its own
    // coroutine.
    Canvas(
        modifier
            .pointerInput(Unit) {
                // With the key Unit the block is not restarted, so ring is the pixel thickness
                // from the time the detector started.
                val ring = thickness.toPx()
                detectTapGestures { pick(it, size.width.toFloat(), size.height.toFloat(), ring) }
            }
            .pointerInput(Unit) {
                val ring = thickness.toPx()
                detectDragGestures { change, _ -> pick(change.position, size.width.toFloat(), size.height.toFloat(), ring) }
            }
    ) {
        val ring = thickness.toPx()
        val radius = min(size.width, size.height) / 2
        // Seven stops at 0, 60, ... 300 and 360 % 360 = 0, so the sweep starts and ends on the
        // same red and closes with no seam.
        val hues = (0..6).map { Color.hsv(it * 60f % 360f, 1f, 1f) }
        // A stroke of width ring centred at radius - ring / 2 covers exactly radius - ring to
        // radius, the same band that pick treats as the ring.
        drawCircle(Brush.sweepGradient(hues, center), radius - ring / 2, style = Stroke(ring))
        val current = color()
        // The disc fades from white at the centre to the full-saturation current hue at its edge,
        // matching saturation = distance / disc radius in pick; it does not show the current
        // value.
        drawCircle(
            Brush.radialGradient(listOf(Color.White, Color.hsv(current.hue, 1f, 1f)), center, radius - ring),
            radius - ring,
        )
    }
}
