/*
 * Fragment hosting the settings screen: it delegates Screen to SettingsFragmentScreen and renders
 * that object's Content.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.runtime.Composable
import com.jalroza.stream.utils.BaseComposeFragment
import com.jalroza.stream4.compose.Screen

class SettingsFragment2 : BaseComposeFragment(), Screen by SettingsFragmentScreen {
    @Composable
    override fun Content() {
        // The with receiver makes this call reach SettingsFragmentScreen's Content rather than
        // recursing into this override.
        with(SettingsFragmentScreen) { Content() }
    }
}
