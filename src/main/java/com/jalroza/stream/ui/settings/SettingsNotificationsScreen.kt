/*
 * Builds the searchable notification settings as one stateless object. The preference list is
 * assembled during composition from the app's remembered notification settings, and the fragment
 * wrapper forwards its calls here.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.runtime.Composable
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream4.rememberAppSettings
import kotlinx.collections.immutable.persistentListOf

object SettingsNotificationsScreen : SearchableSettings {

    @Composable
    override fun getTitleRes(): String = "Notifications"

    @Composable
    override fun getPreferences(): List<Preference> {
        // This must run inside composition because rememberAppSettings is a composable call; each
        // switch below is bound to one field of this notifications object.
        val s = rememberAppSettings().notifications

        // There are three groups in a fixed order: the master switch, six per-category switches,
        // then an info note with no bound setting; the persistent list cannot be changed by
        // callers.
        return persistentListOf(
            Preference.PreferenceGroup(
                title = "Notifications",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.SwitchPreference(s.master, "Allow notifications", "Turn all Jalroza notifications on or off"),
                ),
            ),
            Preference.PreferenceGroup(
                title = "What to send me",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.SwitchPreference(s.episodes, "New episodes", "Shows you follow"),
                    Preference.PreferenceItem.SwitchPreference(s.live, "Live matches", "Reminders before a match you follow starts"),
                    Preference.PreferenceItem.SwitchPreference(s.releases, "New releases", "Movies and series added to Jalroza"),
                    Preference.PreferenceItem.SwitchPreference(s.social, "Social", "Watch Together invites and chat"),
                    Preference.PreferenceItem.SwitchPreference(s.updates, "App updates", "When a new version is available"),
                    Preference.PreferenceItem.SwitchPreference(s.announcements, "Announcements", "News and rewards from Jalroza"),
                ),
            ),
            Preference.PreferenceGroup(
                title = "Note",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.InfoPreference(
                        "Notifications need Google Play services. Some TVs do not have it.",
                    ),
                ),
            ),
        )
    }
}
