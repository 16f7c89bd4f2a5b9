/*
 * Renders the general settings screen inside the preview theme for Compose tooling previews.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.jalroza.stream4.theme.CloudStreamPreviewTheme

@Preview
@Composable
private fun SettingGeneralPreview() {
    CloudStreamPreviewTheme {
        SettingsGeneralScreen.Content()
    }
}
