/*
 * Builds the app's shared Material 3 controls: a white main button, an outlined secondary button,
 * a white filter-chip colour set, and a two-button alert dialog made from those buttons. Both
 * buttons carry focusOutline with no argument, so they draw an outline while focused only where
 * LocalFocusOutlineDefault is on. ActionDialog routes both its dismiss button and the outside-tap
 * or back dismiss request to the same onDismiss callback.
 */
package com.jalroza.stream4.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

/**
 * whiteChip is a getter, not a stored value, so each read builds the colours from the
 * MaterialTheme of the current composition.
 */
object Colors {
    /** Chips that turn white with dark text when selected. */
    val whiteChip: SelectableChipColors
        /**
         * Only the selected state gets fixed white and black colours; an unselected label uses the
         * theme's onSurface, so it follows the active scheme.
         */
        @Composable get() = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Color.White,
            selectedLabelColor = Color.Black,
            selectedLeadingIconColor = Color.Black,
            labelColor = MaterialTheme.colorScheme.onSurface,
        )
}

/** The main action: white with dark text. */
@Composable
fun WhiteButton(text: String, action: () -> Unit) {
    // Called with no enabled argument, focusOutline falls back to LocalFocusOutlineDefault.
    Button(
        onClick = action,
        modifier = Modifier.focusOutline(),
        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
    ) { Text(text) }
}

/** A secondary action: outlined, with light text. */
@Composable
fun BlackButton(text: String, action: () -> Unit) {
    // The border takes the theme's outline colour rather than a fixed one, so it changes with the
    // active scheme.
    OutlinedButton(
        onClick = action,
        modifier = Modifier.focusOutline(),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
    ) { Text(text) }
}

/** A question with two answers; either answer closes it through its own action. */
@Composable
fun ActionDialog(
    title: String,
    message: String,
    icon: Painter,
    confirmText: String,
    dismissText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The dialog stays on screen as long as ActionDialog stays in composition, so it only closes
    // when the caller's callbacks stop showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp)) },
        title = { Text(title) },
        text = { Column { Text(message) } },
        confirmButton = { WhiteButton(confirmText, onConfirm) },
        dismissButton = { BlackButton(dismissText, onDismiss) },
    )
}
