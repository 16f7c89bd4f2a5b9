/*
 * Draws a Material 3 filter chip whose colors come from Colors.whiteChip. Its leading check icon
 * animates in only while the chip holds focus and LocalFocusOutlineDefault is true. A focus
 * callback writes a remembered flag, and the leading icon reads that flag, so the icon follows
 * focus rather than selection.
 */
package com.jalroza.stream4.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.check
import org.jetbrains.compose.resources.painterResource

/**
 * The border is transparent only when the chip is enabled and selected; every other state uses
 * surfaceVariant.
 */
@Composable
fun WhiteFilterChip(
    selected: Boolean,
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Remembered across recompositions and starts false, so no icon shows until a focus event
    // arrives.
    var hasFocus by remember { mutableStateOf(false) }
    // Read during composition so the focus callback sees the current value; when it is false the
    // flag stays false and the icon never appears.
    val localFocusOutlineDefault = LocalFocusOutlineDefault.current

    FilterChip(
        selected = selected,
        onClick = onClick,
        enabled = enabled,
        label = { Text(label) },
        modifier = Modifier
            .onFocusChanged {
                // The check icon is only shown for focus when focus outlines are on by default
                hasFocus = localFocusOutlineDefault && it.hasFocus
            },
        leadingIcon = {
            AnimatedVisibility(visible = hasFocus) {
                // A null content description keeps the icon out of accessibility, so only the
                // label text is announced.
                Icon(
                    painter = painterResource(Res.drawable.check),
                    contentDescription = null
                )
            }
        },
        colors = Colors.whiteChip,
        border = FilterChipDefaults.filterChipBorder(
            enabled = enabled,
            selected = selected,
            borderColor = MaterialTheme.colorScheme.surfaceVariant,
            selectedBorderColor = Color.Transparent,
            disabledBorderColor = MaterialTheme.colorScheme.surfaceVariant,
            disabledSelectedBorderColor = MaterialTheme.colorScheme.surfaceVariant
        )
    )
}
