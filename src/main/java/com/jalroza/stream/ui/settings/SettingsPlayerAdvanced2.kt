/*
 * Hosts the advanced player settings in a fragment, forwarding each Compose entry point, the
 * preference list and the title to the screen object.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.utils.BaseComposeFragment

class SettingsPlayerAdvanced2 : BaseComposeFragment(), SearchableSettings {

    private val screen = SettingsPlayerAdvancedScreen

    /**
     * Passes the fragment's row as the receiver of the screen's AppBarAction, so its actions land
     * in the same row.
     */
    @Composable
    override fun RowScope.AppBarAction() { with(screen) { this@AppBarAction.AppBarAction() } }

    @Composable
    override fun Content() {
        screen.Content()
    }

    @Composable
    override fun getPreferences(): List<Preference> = screen.getPreferences()

    @Composable
    override fun getTitleRes() = screen.getTitleRes()

}
