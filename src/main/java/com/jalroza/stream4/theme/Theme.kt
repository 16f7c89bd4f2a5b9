/*
 * Resolves the app's theme. CloudStreamTheme reads the theme name and the pure-black flag from app
 * settings, maps the name to a CloudStreamThemeMode, and builds that mode's CloudStreamColorScheme
 * through colorSchemeOf. It then converts the scheme with toMaterial and wraps the content in
 * MaterialTheme. CloudStreamPalette supplies fixed colours for the schemes, and
 * CloudStreamPrimaryColor names accent choices. The pure-black flag reaches the schemes through
 * the shared jalrozaPureBlack variable, so it must be written before colorSchemeOf runs.
 */
package com.jalroza.stream4.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.priverix.presentation.settings.collectAsState
import androidx.compose.ui.graphics.Color
import com.jalroza.stream4.rememberAppSettings

/** The colours a theme gives the app's surfaces, text and accents. */
data class CloudStreamColorScheme(
    val blackBg: Color,
    val primaryGrayBg: Color,
    val iconGrayBg: Color,
    val boxItemBg: Color,
    val white: Color,
    val grayText: Color,
    val iconWhite: Color,
    val primary: Color,
    val ongoing: Color,
    val isSystem: Boolean,
)

/**
 * Colours grouped by theme under the prefixes dark, light, dracula, lavender and silentBlue, each
 * group having one colour per background and text role of CloudStreamColorScheme. In the light and
 * lavender groups the BlackBg entries hold light colours, so the name gives the role and not the
 * shade.
 */
object CloudStreamPalette {
    val ongoing = Color(0xFF4CAF50)
    val primary = Color(0xFF3D50FA)
    val amoledBlack = Color(0xFF000000)
    val amoledNearBlack = Color(0xFF0B0B0B)

    val darkBlackBg = Color(0xFF111111)
    val darkPrimaryGrayBg = Color(0xFF1C1C20)
    val darkIconGrayBg = Color(0xFF1C1C20)
    val darkBoxItemBg = Color(0xFF17171B)
    val darkText = Color(0xFFE9EAEE)
    val darkGrayText = Color(0xFF9BA0A6)
    val darkIcon = Color(0xFF9BA0A6)

    val lightBlackBg = Color(0xFFF5F5F5)
    val lightPrimaryGrayBg = Color(0xFFE4E4E4)
    val lightIconGrayBg = Color(0xFFD8D8D8)
    val lightBoxItemBg = Color(0xFFFFFFFF)
    val lightText = Color(0xFF111111)
    val lightGrayText = Color(0xFF5F6368)
    val lightIcon = Color(0xFF5F6368)

    val draculaBlackBg = Color(0xFF282A36)
    val draculaPrimaryGrayBg = Color(0xFF44475A)
    val draculaIconGrayBg = Color(0xFF44475A)
    val draculaBoxItemBg = Color(0xFF343746)
    val draculaText = Color(0xFFF8F8F2)
    val draculaGrayText = Color(0xFFBFBFBF)
    val draculaIcon = Color(0xFFBFBFBF)

    val lavenderBlackBg = Color(0xFFE6E6FA)
    val lavenderPrimaryGrayBg = Color(0xFFD8D0F0)
    val lavenderIconGrayBg = Color(0xFFCBC0EB)
    val lavenderBoxItemBg = Color(0xFFF3F0FF)
    val lavenderText = Color(0xFF2A2140)
    val lavenderGrayText = Color(0xFF5C5470)
    val lavenderIcon = Color(0xFF5C5470)

    val silentBlueBlackBg = Color(0xFF0F1A24)
    val silentBluePrimaryGrayBg = Color(0xFF1A2A38)
    val silentBlueIconGrayBg = Color(0xFF1A2A38)
    val silentBlueBoxItemBg = Color(0xFF152230)
    val silentBlueText = Color(0xFFE3EDF5)
    val silentBlueGrayText = Color(0xFF93A8B8)
    val silentBlueIcon = Color(0xFF93A8B8)
}

/**
 * Each entry carries its accent colour; NORMAL reuses the palette's primary.
 */
enum class CloudStreamPrimaryColor(val color: Color) {
    NORMAL(CloudStreamPalette.primary),
    GOLD(Color(0xFFF2B33D)),
    RED(Color(0xFFC93A32)),
}

/** The scheme of [mode]; JalrozaNight follows the pure black setting through jalrozaPureBlack. */
@Composable
fun colorSchemeOf(mode: CloudStreamThemeMode): CloudStreamColorScheme = when (mode) {
    CloudStreamThemeMode.Dark -> darkScheme()
    // isSystemInDarkTheme is read during composition, so a system light or dark switch recomposes
    // and swaps the scheme.
    CloudStreamThemeMode.FollowSystem -> if (isSystemInDarkTheme()) darkScheme() else lightScheme()
    CloudStreamThemeMode.Amoled -> amoledScheme()
    CloudStreamThemeMode.AmoledLight -> amoledLightScheme()
    CloudStreamThemeMode.Light -> lightScheme()
    CloudStreamThemeMode.Dracula -> draculaScheme()
    CloudStreamThemeMode.Lavender -> lavenderScheme()
    CloudStreamThemeMode.SilentBlue -> silentBlueScheme()
    // Dynamic is the only mode resolved through DeviceTheme rather than a scheme function.
    CloudStreamThemeMode.Dynamic -> DeviceTheme.resolveDynamicTheme()
    CloudStreamThemeMode.JalrozaNight -> jalrozaNightScheme()
    CloudStreamThemeMode.JalrozaEmber -> jalrozaEmberScheme()
}

/** Material colours from the app's scheme. */
fun CloudStreamColorScheme.toMaterial() = (if (isSystem) lightColorScheme() else darkColorScheme()).copy(
    primary = primary,
    onPrimary = blackBg,
    background = blackBg,
    onBackground = white,
    surface = blackBg,
    onSurface = white,
    surfaceVariant = iconGrayBg,
    onSurfaceVariant = grayText,
    surfaceContainer = boxItemBg,
    surfaceContainerHigh = primaryGrayBg,
)

/** The theme the settings choose (ui.theme, ui.pureBlack) around [content]. */
@Composable
fun CloudStreamTheme(content: @Composable () -> Unit) {
    // Both settings are collected as Compose state, so changing either one recomposes the theme.
    val ui = rememberAppSettings().ui
    val pureBlack by ui.pureBlack.collectAsState()
    val theme by ui.theme.collectAsState()
    // This is written on every recomposition, before colorSchemeOf below, so the scheme built in
    // the same pass sees the current setting.
    jalrozaPureBlack = pureBlack
    // The stored name must equal an enum name exactly, including case, so "dark" does not match
    // Dark; an unknown or missing name falls back to JalrozaNight.
    val mode = CloudStreamThemeMode.entries.firstOrNull { it.name == theme } ?: CloudStreamThemeMode.JalrozaNight
    MaterialTheme(colorScheme = colorSchemeOf(mode).toMaterial(), content = content)
}

/**
 * Previews always use the JalrozaNight scheme without reading settings or writing
 * jalrozaPureBlack.
 */
@Composable
fun CloudStreamPreviewTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = jalrozaNightScheme().toMaterial(), content = content)
}
