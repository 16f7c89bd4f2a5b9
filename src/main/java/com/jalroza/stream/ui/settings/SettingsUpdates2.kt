/*
 * Fragment host for SettingsUpdatesScreen. Each of the four SearchableSettings members forwards
 * straight to that object, which builds the backup and app preferences, so changes in behaviour
 * belong there.
 */
package com.jalroza.stream.ui.settings

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.utils.BaseComposeFragment

class SettingsUpdates2 : BaseComposeFragment(), SearchableSettings {

    @Composable
    override fun getTitleRes(): String = SettingsUpdatesScreen.getTitleRes()

    @Composable
    override fun getPreferences(): List<Preference> = SettingsUpdatesScreen.getPreferences()

    @Composable
    override fun RowScope.AppBarAction() = with(SettingsUpdatesScreen) { AppBarAction() }

    @SuppressLint("RestrictedApi")
    @Composable
    override fun Content() = SettingsUpdatesScreen.Content()
}
