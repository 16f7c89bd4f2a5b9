/*
 * Builds the searchable "Advanced player settings" screen as two preference groups, one for
 * playback and one for overlay and layout, each item bound to a field of the app settings object
 * from rememberAppSettings. getPreferences runs inside composition, resolves strings, icons and
 * resource arrays there, and returns Preference items that pair a stored setting with its title,
 * optional subtitle and icon. Choices for the video player come from VideoClickActionHolder's
 * player list, with an in-app entry placed first. The software decoding and title length choices
 * pair an integer resource array with a string resource array. The seek preview and hide button
 * labels switches are enabled only when isLayout(PHONE or EMULATOR) holds.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.integerArrayResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.R
import com.jalroza.stream.actions.VideoClickActionHolder
import com.jalroza.stream4.compose.EMULATOR
import com.jalroza.stream4.compose.PHONE
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.rememberAppSettings
import kotlin.reflect.jvm.jvmName
import kotlinx.collections.immutable.persistentListOf

/**
 * Advanced player settings.
 */
object SettingsPlayerAdvancedScreen : SearchableSettings {

    @Composable
    override fun getTitleRes() = "Advanced player settings"

    /**
     * Must be called from composition because it uses stringResource, painterResource, the array
     * resource readers and remember. The returned lists are rebuilt on each recomposition, except
     * the player map, which is cached per context.
     */
    @Composable
    override fun getPreferences(): List<Preference> {
        // Every item below reads its backing value from settings.player, so the list shown here
        // depends on that object's fields.
        val settings = rememberAppSettings()
        // The context is needed to turn player names into text, and it is also the only key of the
        // remember block below, so the player map is rebuilt only when the context changes.
        val context = LocalContext.current
        // Read outside remember because the remember calculation lambda is not composable, so
        // stringResource cannot be called inside it.
        val playInAppLabel = stringResource(R.string.player_settings_play_in_app)

        // "" stands for the built-in player, followed by every available external player
        val externalPlayerPrefs = remember(context) {
            // Map plus keeps insertion order, so the in-app entry is listed first. For a repeated
            // key the later value wins: a player whose id matches an existing key replaces that
            // entry, and associate likewise keeps only the last player for a repeated id.
            mapOf("" to playInAppLabel) +
                VideoClickActionHolder.getPlayers().associate {
                    // The shown label is the resolved name, or the class's simple name when the
                    // name does not resolve, or the full JVM name when simpleName is null, as it
                    // is for anonymous classes.
                    it.uniqueId() to (it.name.asStringNull(context) ?: (it::class.simpleName ?: it::class.jvmName))
                }
        }

        // Item order here is display order. In each ListPreference the map key is the stored value
        // and the map value is the shown label. zip stops at the shorter array, so values [0, 1,
        // 2] with names [a, b] give {0=a, 1=b}, and toMap keeps the last label for a repeated
        // value.
        return persistentListOf(
            Preference.PreferenceGroup(
                title = "Playback",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.ListPreference(
                        preference = settings.player.defaultPlayer,
                        entries = externalPlayerPrefs,
                        title = "Video player",
                        icon = painterResource(R.drawable.play_arrow_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.resizeEnabled,
                        title = "Resize button",
                        subtitle = "Show a button to change the video fit",
                        icon = painterResource(R.drawable.aspect_ratio_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.speedEnabled,
                        title = "Playback speed",
                        subtitle = "Show a speed control in the player",
                        icon = painterResource(R.drawable.ic_baseline_speed_24)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.compressorEnabled,
                        title = "Night sound",
                        subtitle = "Even out loud and quiet parts",
                        icon = painterResource(R.drawable.ic_compressor_24)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.tiktokEnabled,
                        title = "Hold to speed up",
                        subtitle = "Hold the screen to play faster",
                        icon = painterResource(R.drawable.speedup)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.autoRotateEnabled,
                        title = "Auto rotate",
                        subtitle = "Turn the video with your phone",
                        icon = painterResource(R.drawable.screen_rotation_alt_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.rotateButtonEnabled,
                        title = "Rotate button",
                        subtitle = "Show a rotate button in the player",
                        icon = painterResource(R.drawable.screen_rotation)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.previewBarEnabled,
                        title = "Seek preview",
                        subtitle = "Show a thumbnail while you drag",
                        enabled = isLayout(PHONE or EMULATOR),
                        icon = painterResource(R.drawable.picture_in_picture_center_24px)
                    ),
                    Preference.PreferenceItem.ListPreference(
                        preference = settings.player.softwareDecoding,
                        entries = integerArrayResource(R.array.software_decoding_switch_values)
                            .zip(stringArrayResource(R.array.software_decoding_switch))
                            .toMap(),
                        title = "Software decoding",
                        subtitle = "Use if video stutters or has no picture",
                        icon = painterResource(R.drawable.memory_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.extraBrightnessEnabled,
                        title = "Extra brightness",
                        subtitle = "Allow brighter than the system maximum",
                        icon = painterResource(R.drawable.light_mode_24px)
                    )
                )
            ),
            Preference.PreferenceGroup(
                title = "Overlay and layout",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.ListPreference(
                        preference = settings.player.limitPlayerTitle,
                        entries = integerArrayResource(R.array.limit_title_pref_values)
                            .zip(stringArrayResource(R.array.limit_title_pref_names))
                            .toMap(),
                        title = "Title length",
                        icon = painterResource(R.drawable.match_word_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.hidePlayerControlNames,
                        title = "Hide button labels",
                        enabled = isLayout(PHONE or EMULATOR),
                        icon = painterResource(R.drawable.visibility_off_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.showName,
                        title = "Show source",
                        icon = painterResource(R.drawable.label_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.showMediaInfo,
                        title = "Show video details",
                        icon = painterResource(R.drawable.movie_info_24px)
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        preference = settings.player.showResolution,
                        title = "Show resolution",
                        icon = painterResource(R.drawable.high_res_24px)
                    )
                )
            )
        )
    }
}
