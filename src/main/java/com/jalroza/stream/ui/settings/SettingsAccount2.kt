/*
 * A Compose settings fragment that takes its title, preferences, app-bar actions and content from
 * SettingsAccountScreen.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.utils.BaseComposeFragment

class SettingsAccount2() : BaseComposeFragment(), SearchableSettings {

    @Composable
    override fun getTitleRes(): String = SettingsAccountScreen.getTitleRes()

    @Composable
    override fun getPreferences(): List<Preference> = SettingsAccountScreen.getPreferences()

    @Composable
    override fun RowScope.AppBarAction() {
        // with supplies SettingsAccountScreen as the dispatch receiver, while this@AppBarAction
        // passes on the current RowScope, so the actions are laid out in this row.
        with(SettingsAccountScreen) { this@AppBarAction.AppBarAction() }
    }

    @Composable
    override fun Content() {
        SettingsAccountScreen.Content()
    }
}
