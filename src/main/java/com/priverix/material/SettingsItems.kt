/*
 * Builds the settings slider row. BaseSliderItem lays out an optional icon, a label with an
 * optional subtitle, and a value text in one row, with a whole-number Slider beneath them. Slider
 * adapts Material's float slider to integers by rounding each position and passing on only a
 * number that differs from the current value. SettingsItemsPaddings holds the row insets that the
 * preference widgets share.
 */
package com.priverix.material

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

object SettingsItemsPaddings {
    val horizontal = 16.dp
    val vertical = 10.dp
}

/** A whole-number slider over [valueRange], one step per number. */
@Composable
fun Slider(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: IntRange,
    enabled: Boolean = true,
) {
    // steps counts the stops between the two ends, giving one stop per integer: 0..10 gives 9
    // steps and 11 positions, and a range of one or two numbers gives 0. Rounding in onValueChange
    // means a drag reports only when the rounded number changes.
    androidx.compose.material3.Slider(
        value = value.toFloat(),
        onValueChange = { val v = it.roundToInt(); if (v != value) onValueChange(v) },
        modifier = modifier,
        enabled = enabled,
        valueRange = valueRange.first.toFloat()..valueRange.last.toFloat(),
        steps = (valueRange.last - valueRange.first - 1).coerceAtLeast(0),
    )
}

/** A settings row with a label, the value shown beside it and a slider under them. */
@Composable
fun BaseSliderItem(
    value: Int,
    valueRange: IntRange,
    onChange: (Int) -> Unit,
    label: String,
    showValue: String,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    // A disabled row is faded to 45% opacity as a whole, on top of the slider's own disabled look.
    Column(modifier.alpha(if (enabled) 1f else 0.45f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(end = 16.dp).size(24.dp))
            }
            // weight(1f) gives the label column the remaining width, which keeps showValue at the
            // end of the row.
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.bodyLarge)
                if (!subtitle.isNullOrEmpty()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text(showValue, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
        // onChange is passed straight through, so it only receives whole numbers that differ from
        // value.
        Slider(value = value, onValueChange = onChange, valueRange = valueRange, enabled = enabled)
    }
}
