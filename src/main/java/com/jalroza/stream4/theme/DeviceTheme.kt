/*
 * Produces the color scheme and accent colors for the Dynamic look. On Android 12 (API 31, the S
 * code) and later, it reads the system palette resources. On older versions it falls back to
 * darkScheme or the NORMAL primary color. Every public method checks the SDK level itself. So
 * callers never touch the API-31-only resources directly.
 */
package com.jalroza.stream4.theme

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

object DeviceTheme {
    /**
     * The system_neutral and system_accent color resources exist only from API 31. Any caller must
     * gate on the SDK level, as resolveDynamicTheme does.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    @Composable
    private fun buildMonetScheme(): CloudStreamColorScheme {
        // Derive colors from Material You system palette
        val background = colorResource(android.R.color.system_neutral1_900)
        // Three background slots read the same neutral1_800 resource, so they always come out
        // equal.
        val background2 = colorResource(android.R.color.system_neutral1_800)
        val cardBg = colorResource(android.R.color.system_neutral1_800)
        val cardBg2 = colorResource(android.R.color.system_neutral1_800)
        val textFg = colorResource(android.R.color.system_neutral1_100)
        // Secondary text comes from the second neutral palette rather than the first.
        val textDark = colorResource(android.R.color.system_neutral2_400)
        val iconFg = colorResource(android.R.color.system_neutral1_100)
        val primaryColor = colorResource(android.R.color.system_accent1_200)
        // Ongoing is not taken from the system palette, so it does not follow the wallpaper.
        val ongoingColor = CloudStreamPalette.ongoing
        
        return CloudStreamColorScheme(
            blackBg = background,
            primaryGrayBg = background2,
            iconGrayBg = cardBg,
            boxItemBg = cardBg2,
            white = textFg,
            grayText = textDark,
            iconWhite = iconFg,
            primary = primaryColor,
            ongoing = ongoingColor,
            isSystem = false
        )
    }

    @Composable
    fun resolveDynamicTheme(): CloudStreamColorScheme {
        // Below S, the whole scheme falls back to the dark theme, not just the primary color.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            buildMonetScheme()
        } else {
            darkScheme()
        }
    }

    @Composable
    fun resolveDynamicPrimaryColor(): Color {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            colorResource(android.R.color.system_accent1_200)
        } else {
            CloudStreamPrimaryColor.NORMAL.color
        }
    }

    @Composable
    fun resolveDynamicSecondaryColor(): Color {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            colorResource(android.R.color.system_accent2_200)
        } else {
            // Before S, primary and secondary resolve to the same color.
            CloudStreamPrimaryColor.NORMAL.color
        }
    }
}
