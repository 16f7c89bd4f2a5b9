/*
 * Builds a color dialog that keeps an HSV selection and a separate alpha in remembered state and
 * merges them into the color handed to `confirm`. The swatch view offers a hue ring built with
 * `hslToColor`, the fixed `colors2` entries, and a lightness row derived from the current
 * selection through `rbgToHSL`. A toggle swaps that view for `DoubleColorPicker`, which reads and
 * writes the same selection. Every swatch is a `ColorCircle` drawn over the checkerboard from
 * `drawTransparentBackground`, so partial alpha stays visible.
 */
package com.jalroza.stream4.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.priverix.material.Slider
import com.priverix.material.padding
import com.jalroza.stream4.compose.colorpicker.DoubleColorPicker
import com.jalroza.stream4.compose.colorpicker.HsvColor
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.cancel
import com.jalroza.stream4.generated.resources.color
import com.jalroza.stream4.generated.resources.color_wheel
import com.jalroza.stream4.generated.resources.luminance
import com.jalroza.stream4.generated.resources.ok
import com.jalroza.stream4.generated.resources.transparency
import com.jalroza.stream4.rememberAppSettings
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.stringResource

val colors = arrayOf(
    Color(0xFFF44336),
    Color(0xFFE91E63),
    Color(0xFFFF2C93),
    Color(0xFF9C27B0),
    Color(0xFF673AB7),
    Color(0xFF3F51B5),
    Color(0xFF2196F3),
    Color(0xFF03A9F4),
    Color(0xFF00BCD4),
    Color(0xFF009688),
    Color(0xFF4CAF50),
    Color(0xFF8BC34A),
    Color(0xFFCDDC39),
    Color(0xFFFFEB3B),
    Color(0xFFFFC107),
    Color(0xFFFF9800),
    Color(0xFF795548),
    Color(0xFF607D8B),
    Color(0xFF9E9E9E),

    )
/**
 * These entries are appended after the 19 generated hues in the swatch row.
 */
val colors2 = arrayOf(
    Color(0xFF795548),
    Color(0xFF607D8B),
    Color(0xFF9E9E9E),
    )

@Composable
fun ColorDialog(title: String, color: Color, dismiss: () -> Unit, confirm: (Color) -> Unit) {
    // Both states use `remember` without keys, so they are seeded from `color` only on first
    // composition; a later change to the `color` argument does not reset them.
    var alpha by remember { mutableFloatStateOf(color.alpha) }
    var selectedColor by remember { mutableStateOf(HsvColor(color)) }
    // Recomputed on every recomposition, and the slider's alpha replaces whatever alpha `toColor`
    // yields.
    val changedColor = (selectedColor.toColor()).copy(alpha = alpha)
    var showAdvanced by remember { mutableStateOf(false) }
    AlertDialog(
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
        containerColor = MaterialTheme.colorScheme.background,
        onDismissRequest = dismiss,
        confirmButton = {
            WhiteButton(stringResource(Res.string.ok)) {
                confirm(changedColor)
            }
        },
        dismissButton = {
            BlackButton(stringResource(Res.string.color_wheel)) {
                // Switching views keeps `selectedColor` and `alpha`, since both views share them.
                showAdvanced = !showAdvanced
            }
            BlackButton(stringResource(Res.string.cancel), action = dismiss)
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ColorCircle(changedColor)
                Spacer(Modifier.size(MaterialTheme.padding.medium))
                Text(title)
            }
        },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    stringResource(Res.string.color),
                    Modifier.padding(MaterialTheme.padding.extraSmall),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (showAdvanced) {
                    Row(
                        modifier = Modifier.padding(10.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Spacer(Modifier.weight(1f))

                        DoubleColorPicker(
                            { selectedColor },
                            { selectedColor = it },
                            Modifier.size(200.dp),
                            thickness = 20.dp,
                        )
                        Spacer(Modifier.weight(1f))
                    }
                } else {
                    FlowRow {
                        val white = Color.White.copy(alpha = alpha)
                        // The stored selection is opaque white, and alpha is applied only through
                        // `changedColor`.
                        ColorCircle(white, clickable = { selectedColor = HsvColor(Color.White) })
                        val hsl = floatArrayOf(0f, 1f, 0.5f)
                        // Each index gives a hue of index times 18 degrees, from 0 to 324, at full
                        // saturation and lightness 0.5. For example, index 10 gives hue 180, which
                        // lands in sector 3 with c = x = 1 and m = 0, so the swatch is (0, 1, 1),
                        // cyan.
                        repeat(19) {
                            hsl[0] = it * 18f
                            val cric = hslToColor(hsl)
                            // The click stores the opaque `cric`, while only the displayed copy
                            // carries the current alpha.
                            ColorCircle(cric.copy(alpha = alpha), clickable = { selectedColor = HsvColor(cric) })
                        }
                        colors2.forEach {
                            ColorCircle(
                                it.copy(alpha = alpha),
                                clickable = { selectedColor = HsvColor(it) },
                            )
                        }
                    }

                    Text(
                        stringResource(Res.string.luminance),
                        Modifier.padding(MaterialTheme.padding.extraSmall),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleMedium,
                    )

                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The hue and saturation of the current selection are kept, and lightness
                        // steps through 0, 0.1 … 1.0, so the first swatch is always black and the
                        // last white whatever the hue.
                        val hsl = floatArrayOf(0f, 0f, 0f)
                        repeat(11) {
                            rbgToHSL(
                                selectedColor.red,
                                selectedColor.green,
                                selectedColor.blue,
                                hsl,
                            )
                            hsl[2] = it * 0.1f
                            val cric = hslToColor(hsl)
                            ColorCircle(
                                cric.copy(alpha = alpha),
                                clickable = {
                                    selectedColor = HsvColor(cric)
                                },
                            )
                        }
                    }
                }
                Text(
                    stringResource(Res.string.transparency),
                    Modifier.padding(MaterialTheme.padding.extraSmall),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )

                val hapticFeedback = LocalHapticFeedback.current
                val hapticsEnabled = rememberAppSettings().ui.hapticsEnabled

                // The slider works in whole tenths. For example, an incoming alpha of 0.55 shows
                // as 5 because `toInt` truncates, and any move snaps alpha to `it * 0.1f`.
                Slider(
                    value = (alpha * 10).toInt(),
                    onValueChange = {
                        alpha = it * 0.1f
                        if (hapticsEnabled.get()) {
                            hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    },
                    modifier = Modifier
                        .focusOutline()
                        .padding(MaterialTheme.padding.extraSmall),
                    valueRange = 0..10,
                )
            }
        },
    )
}

@Composable
fun ColorCircle(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 50.dp,
    clickable: (() -> Unit)? = null,
) {
    // A mostly opaque swatch gets an `onBackground` outline. A faint one is outlined in its own
    // color at full alpha, so a red at alpha 0.3 still shows a solid red ring.
    val alphaBack = if (color.alpha > 0.5f) MaterialTheme.colorScheme.onBackground else color.copy(alpha = 1f)
    Canvas(
        modifier
            .focusOutline(shape = CircleShape)
            .padding(MaterialTheme.padding.extraSmall)
            .size(size)
            .border(1.dp, alphaBack, CircleShape)
            .circle()
            .clickable(enabled = clickable != null) { clickable?.invoke() },
    ) {
        // The checkerboard is drawn before the color, so any transparency in `color` lets the
        // squares show through.
        drawTransparentBackground(10)
        drawRect(color)
    }
}

/**
 * Squares have a side of height / `verticalBoxesSize`, and the column count is width over that
 * side, rounded, plus one, so the right edge is always covered. For example, a 50 by 50 area with
 * 10 rows gives 5-unit squares in 11 columns, the last starting at x = 50.
 */
fun DrawScope.drawTransparentBackground(verticalBoxesSize: Int = 10) {
    val verticalSize = size.height / verticalBoxesSize
    repeat((size.width / verticalSize).roundToInt() + 1) { x ->
        repeat(verticalBoxesSize) { y ->
            val color = if ((x + y) % 2 == 0) Color.LightGray else Color.White
            drawRect(
                color,
                Offset(x * verticalSize, y * verticalSize),
                androidx.compose.ui.geometry.Size(verticalSize, verticalSize),
            )
        }
    }
}

/**
 * Takes RGB components in 0..1 and writes HSL into `outHsl` as hue in degrees, then saturation and
 * lightness in 0..1.
 */
fun rbgToHSL(
    rf: Float,
    gf: Float,
    bf: Float,
    outHsl: FloatArray,
) {
    val max = maxOf(rf, maxOf(gf, bf))
    val min = minOf(rf, minOf(gf, bf))

    val c = max - min
    val l = (max + min) / 2f

    val h: Float
    val s: Float

    when {
        // Grays are handled first, which avoids dividing by `c` = 0 in the branches below.
        max == min -> {
            h = 0f
            s = 0f
        }

        max == rf -> {
            // Kotlin's `%` keeps the dividend's sign, so this can be negative. For example, r = 1,
            // g = 0, b = 0.5 gives -0.5, which becomes -30 degrees and is then wrapped to 330.
            h = ((gf - bf) / c) % 6f
            // For inputs in 0..1 the denominator is zero only when lightness is 0 or 1, which
            // requires max == min, a case already taken above.
            s = c / (1f - abs(2f * l - 1f))
        }

        max == gf -> {
            h = (bf - rf) / c + 2f
            s = c / (1f - abs(2f * l - 1f))
        }

        else -> {
            h = (rf - gf) / c + 4f
            s = c / (1f - abs(2f * l - 1f))
        }
    }

    val hue = (h * 60f) % 360f
    // This folds negative hues from the red branch back into 0..360.
    val finalHue = if (hue < 0) hue + 360f else hue

    // Clamping keeps out-of-range input components from producing values outside the documented
    // ranges.
    outHsl[0] = finalHue.coerceIn(0f, 360f)
    outHsl[1] = s.coerceIn(0f, 1f)
    outHsl[2] = l.coerceIn(0f, 1f)
}

/**
 * Expects hue in degrees and saturation and lightness in 0..1, and returns an opaque color.
 */
fun hslToColor(hsl: FloatArray): Color {
    val h = hsl[0]
    val s = hsl[1]
    val l = hsl[2]

    val c = (1f - abs(2f * l - 1f)) * s
    val x = c * (1f - abs((h / 60f) % 2f - 1f))
    val m = l - c / 2f

    // The sector is the whole part of h / 60. A hue of 360 gives sector 6, where (h / 60) % 2 is
    // 0, so x is 0 and the result is pure red, the same as hue 0. Negative hues or hues of 420 or
    // more fall to black.
    val (rr, gg, bb) = when (h.toInt() / 60) {
        0 -> Triple(c + m, x + m, m)
        1 -> Triple(x + m, c + m, m)
        2 -> Triple(m, c + m, x + m)
        3 -> Triple(m, x + m, c + m)
        4 -> Triple(x + m, m, c + m)
        5, 6 -> Triple(c + m, m, x + m)
        else -> Triple(0f, 0f, 0f)
    }

    // Each channel is rounded and clamped, so small float drift, such as lightness reaching
    // 1.0000001, still maps to 0..255.
    return Color(
        (rr * 255f).roundToInt().coerceIn(0, 255),
        (gg * 255f).roundToInt().coerceIn(0, 255),
        (bb * 255f).roundToInt().coerceIn(0, 255),
    )
}
