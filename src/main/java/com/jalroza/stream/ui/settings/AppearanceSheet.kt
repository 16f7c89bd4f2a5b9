package com.jalroza.stream.ui.settings

import androidx.compose.runtime.Composable
import com.jalroza.stream.jalroza.JalrozaAppearanceHeader

/** The appearance preview and the Gold / Red theme cards. */
@Composable
fun AppearanceSheet() {
    JalrozaAppearanceHeader()
}
