/*
 * Hosts SettingsUIScreen as a fragment. Each of the four SearchableSettings members (the title,
 * preference list, app bar action and content) forwards unchanged to that object, so changes in
 * behaviour belong there.
 */
package com.jalroza.stream.ui.settings

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.utils.BaseComposeFragment

class SettingsUI2 : BaseComposeFragment(), SearchableSettings {
    
    @Composable
    override fun getTitleRes(): String = SettingsUIScreen.getTitleRes()
    
    @Composable
    override fun getPreferences(): List<Preference> = SettingsUIScreen.getPreferences()
    
    @Composable
    override fun RowScope.AppBarAction() = with(SettingsUIScreen) { AppBarAction() }
    
    @SuppressLint("RestrictedApi")
    @Composable
    override fun Content() = SettingsUIScreen.Content()
}
