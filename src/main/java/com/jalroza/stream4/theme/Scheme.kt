/*
 * Builds one CloudStreamColorScheme per named theme. Most schemes fill every field from
 * CloudStreamPalette. The amoled variants instead copy darkScheme and overwrite backgrounds, and
 * the Jalroza schemes use literal colors. jalrozaNightScheme reads the shared jalrozaPureBlack
 * flag when called to choose between two variants. Each function returns a new value and nothing
 * is cached.
 */
package com.jalroza.stream4.theme

import androidx.compose.ui.graphics.Color

/**
 * Volatile, so a write from another thread is seen by the next jalrozaNightScheme call. Schemes
 * already built are not changed.
 */
@Volatile var jalrozaPureBlack: Boolean = false

/**
 * Base for amoledScheme and amoledLightScheme, so any field changed here also changes those two
 * unless they overwrite it.
 */
fun darkScheme(): CloudStreamColorScheme {
    return CloudStreamColorScheme(
        blackBg = CloudStreamPalette.darkBlackBg,
        primaryGrayBg = CloudStreamPalette.darkPrimaryGrayBg,
        iconGrayBg = CloudStreamPalette.darkIconGrayBg,
        boxItemBg = CloudStreamPalette.darkBoxItemBg,
        white = CloudStreamPalette.darkText,
        grayText = CloudStreamPalette.darkGrayText,
        iconWhite = CloudStreamPalette.darkIcon,
        primary = CloudStreamPalette.primary,
        ongoing = CloudStreamPalette.ongoing,
        isSystem = false
    )
}

fun amoledScheme(): CloudStreamColorScheme {
    // Keeps dark's text, icon, primary, ongoing and isSystem values, and puts one color into all
    // four background fields.
    return darkScheme().copy(
        blackBg = CloudStreamPalette.amoledBlack,
        primaryGrayBg = CloudStreamPalette.amoledBlack,
        iconGrayBg = CloudStreamPalette.amoledBlack,
        boxItemBg = CloudStreamPalette.amoledBlack,
    )
}

fun amoledLightScheme(): CloudStreamColorScheme {
    // Third link of the chain dark, amoled, amoledLight. Only primaryGrayBg differs from amoled.
    // blackBg, iconGrayBg and boxItemBg stay amoledBlack.
    return amoledScheme().copy(
        primaryGrayBg = CloudStreamPalette.amoledNearBlack,
    )
}

fun lightScheme(): CloudStreamColorScheme {
    // Only lightScheme and lavenderScheme set isSystem to true; every other scheme in this file
    // sets it to false.
    return CloudStreamColorScheme(
        blackBg = CloudStreamPalette.lightBlackBg,
        primaryGrayBg = CloudStreamPalette.lightPrimaryGrayBg,
        iconGrayBg = CloudStreamPalette.lightIconGrayBg,
        boxItemBg = CloudStreamPalette.lightBoxItemBg,
        white = CloudStreamPalette.lightText,
        grayText = CloudStreamPalette.lightGrayText,
        iconWhite = CloudStreamPalette.lightIcon,
        primary = CloudStreamPalette.primary,
        ongoing = CloudStreamPalette.ongoing,
        isSystem = true
    )
}

fun draculaScheme(): CloudStreamColorScheme {
    // Same field layout as darkScheme with the dracula palette. Primary and ongoing are the shared
    // palette values used by every palette-based scheme here.
    return CloudStreamColorScheme(
        blackBg = CloudStreamPalette.draculaBlackBg,
        primaryGrayBg = CloudStreamPalette.draculaPrimaryGrayBg,
        iconGrayBg = CloudStreamPalette.draculaIconGrayBg,
        boxItemBg = CloudStreamPalette.draculaBoxItemBg,
        white = CloudStreamPalette.draculaText,
        grayText = CloudStreamPalette.draculaGrayText,
        iconWhite = CloudStreamPalette.draculaIcon,
        primary = CloudStreamPalette.primary,
        ongoing = CloudStreamPalette.ongoing,
        isSystem = false
    )
}

fun lavenderScheme(): CloudStreamColorScheme {
    return CloudStreamColorScheme(
        blackBg = CloudStreamPalette.lavenderBlackBg,
        primaryGrayBg = CloudStreamPalette.lavenderPrimaryGrayBg,
        iconGrayBg = CloudStreamPalette.lavenderIconGrayBg,
        boxItemBg = CloudStreamPalette.lavenderBoxItemBg,
        white = CloudStreamPalette.lavenderText,
        grayText = CloudStreamPalette.lavenderGrayText,
        iconWhite = CloudStreamPalette.lavenderIcon,
        primary = CloudStreamPalette.primary,
        ongoing = CloudStreamPalette.ongoing,
        isSystem = true
    )
}

fun silentBlueScheme(): CloudStreamColorScheme {
    return CloudStreamColorScheme(
        blackBg = CloudStreamPalette.silentBlueBlackBg,
        primaryGrayBg = CloudStreamPalette.silentBluePrimaryGrayBg,
        iconGrayBg = CloudStreamPalette.silentBlueIconGrayBg,
        boxItemBg = CloudStreamPalette.silentBlueBoxItemBg,
        white = CloudStreamPalette.silentBlueText,
        grayText = CloudStreamPalette.silentBlueGrayText,
        iconWhite = CloudStreamPalette.silentBlueIcon,
        primary = CloudStreamPalette.primary,
        ongoing = CloudStreamPalette.ongoing,
        isSystem = false
    )
}

// Jalroza Night theme; uses the pure black variant when jalrozaPureBlack is set
fun jalrozaNightScheme(): CloudStreamColorScheme {
    // No setting is read here, so the caller must set jalrozaPureBlack before calling. With the
    // flag true, the result is the black variant.
    return if (jalrozaPureBlack) jalrozaNightBlackScheme() else jalrozaNightBaseScheme()
}

fun jalrozaNightBlackScheme(): CloudStreamColorScheme {
    // Differs from jalrozaNightBaseScheme only in the four background fields. Text, icon, primary
    // and ongoing are identical, and primaryGrayBg equals iconGrayBg in both.
    return CloudStreamColorScheme(
        blackBg = Color(0xFF000000),
        primaryGrayBg = Color(0xFF101114),
        iconGrayBg = Color(0xFF101114),
        boxItemBg = Color(0xFF181A20),
        white = Color(0xFFF2F3F7),
        grayText = Color(0xFFB4B8C6),
        iconWhite = Color(0xFFB4B8C6),
        primary = Color(0xFFF2B33D),
        ongoing = Color(0xFFF2B33D),
        isSystem = false
    )
}

fun jalrozaNightBaseScheme(): CloudStreamColorScheme {
    // Keep the foreground fields in step with the black variant. Otherwise toggling
    // jalrozaPureBlack would change more than the backgrounds. Primary and ongoing share one value
    // here.
    return CloudStreamColorScheme(
        blackBg = Color(0xFF15161C),
        primaryGrayBg = Color(0xFF1E2028),
        iconGrayBg = Color(0xFF1E2028),
        boxItemBg = Color(0xFF252833),
        white = Color(0xFFF2F3F7),
        grayText = Color(0xFFB4B8C6),
        iconWhite = Color(0xFFB4B8C6),
        primary = Color(0xFFF2B33D),
        ongoing = Color(0xFFF2B33D),
        isSystem = false
    )
}

// Alternate Jalroza Ember theme — warm tones
fun jalrozaEmberScheme(): CloudStreamColorScheme {
    // Backgrounds match jalrozaNightBlackScheme, and jalrozaPureBlack is not consulted. It differs
    // only in grayText, iconWhite, primary and ongoing, and here ongoing is not the same as
    // primary.
    return CloudStreamColorScheme(
        blackBg = Color(0xFF000000),
        primaryGrayBg = Color(0xFF101114),
        iconGrayBg = Color(0xFF101114),
        boxItemBg = Color(0xFF181A20),
        white = Color(0xFFF2F3F7),
        grayText = Color(0xFFA0A5B4),
        iconWhite = Color(0xFFA0A5B4),
        primary = Color(0xFFC93A32),
        ongoing = Color(0xFFE5443B),
        isSystem = false
    )
}
