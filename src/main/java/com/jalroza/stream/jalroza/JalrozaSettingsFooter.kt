/*
 * Draws a centered settings footer in Compose: a bold, letter-spaced wordmark above a one-line
 * credit whose heart is tinted with the theme's primary color. Both colors are read from the
 * current MaterialTheme, so the footer follows whatever scheme the enclosing theme provides
 * instead of holding its own palette.
 */
package com.jalroza.stream.jalroza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Jalroza signature footer. */
@Composable
fun JalrozaSettingsFooter() {
    // This muted theme color is used for both lines, and the wordmark fades it further to 55%
    // alpha.
    val accentDim = MaterialTheme.colorScheme.onSurfaceVariant
    val accent = MaterialTheme.colorScheme.primary
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "JALROZA",
            color = accentDim.copy(alpha = 0.55f),
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 3.sp
        )
        Text(
            buildAnnotatedString {
                append("Made with ")
                // Only the heart span gets the accent; the text around it keeps the Text color,
                // accentDim.
                withStyle(SpanStyle(color = accent)) { append("♥") }
                append(" by Tamsin")
            },
            modifier = Modifier.padding(top = 8.dp),
            color = accentDim,
            fontSize = 12.5.sp
        )
    }
}
