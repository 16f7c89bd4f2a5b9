/*
 * Wraps the notification settings in a fragment: each Compose entry point, the preference list and
 * the title are forwarded to the screen object, so the fragment holds no state.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.utils.BaseComposeFragment

/**
 * Notification settings, delegating to [SettingsNotificationsScreen].
 * Same BaseComposeFragment + SearchableSettings shape as [SettingsPlayer2].
 */
class SettingsNotifications2 : BaseComposeFragment(), SearchableSettings {

    private val screen = SettingsNotificationsScreen

    /**
     * with(screen) brings the screen's RowScope extension into scope, and this@AppBarAction hands
     * the caller's row on as its receiver.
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
