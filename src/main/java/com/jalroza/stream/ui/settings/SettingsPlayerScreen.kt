/*
 * Builds the player settings page as ordered groups of preference items: subtitles, playback,
 * gestures, Android TV and buffering. getPreferences reads the app settings once per composition,
 * and each switch, slider and list item is bound straight to one of its player prefs. The "Clear
 * buffer" item works through two pieces of remembered state: cacheSize holds the measured size of
 * the cache folder, and reload is a counter that keys the effect doing the measuring. The click
 * handler deletes the folder and then bumps reload, which restarts the effect and refreshes the
 * displayed size. Both overrides are @Composable, so they can only be called from within a
 * composition.
 */
package com.jalroza.stream.ui.settings

import android.text.format.Formatter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.integerArrayResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.R
import com.jalroza.stream.actions.VideoClickActionHolder
import com.jalroza.stream.ui.subtitles.ChromecastSubtitlesFragment
import com.jalroza.stream.ui.subtitles.SubtitlesFragment
import com.jalroza.stream.utils.Coroutines.ioSafe
import com.jalroza.stream.utils.UIHelper
import com.jalroza.stream4.compose.EMULATOR
import com.jalroza.stream4.compose.TV
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.rememberAppSettings
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.reflect.jvm.jvmName

/**
 * A single stateless object that the searchable settings framework asks for a title and a list of
 * preferences. All changing state lives inside the composition of getPreferences.
 */
object SettingsPlayerScreen : SearchableSettings {
    @Composable
    override fun getTitleRes(): String {
        // Resolved through stringResource, so the title follows the current locale and
        // configuration.
        return stringResource(R.string.category_player)
    }

    /**
     * Called during composition, so the whole list is rebuilt on each recomposition. The
     * remembered state below carries values across those rebuilds.
     */
    @Composable
    override fun getPreferences(): List<Preference> {
        // Provides the player prefs that the switch, slider and list items read and write
        // directly.
        val settings = rememberAppSettings()
        val context = LocalContext.current
        val none = stringResource(R.string.player_settings_play_in_app)
        val players = remember(context) {
            mapOf("" to none) + VideoClickActionHolder.getPlayers().associate {
                val key = it.uniqueId()
                val name = it.name.asStringNull(context) ?: it::class.simpleName ?: it::class.jvmName
                key to name
            }
        }
        
        // Starts at 0, so the "Clear buffer" subtitle shows a zero size until the first
        // measurement by the effect below finishes.
        var cacheSize by remember { mutableLongStateOf(0L) }
        // Used only as the LaunchedEffect key. Its value carries no meaning, only its changes do.
        // Each increment cancels any running measurement and starts a new one.
        var reload by remember { mutableIntStateOf(0) }
        // This one File is captured by both the measuring effect and the clear action, so both
        // always refer to the same folder.
        val cacheDir = LocalContext.current.cacheDir
        
        // Recomputes the cache size every time the buffer is cleared
        LaunchedEffect(reload) {
            // Walking the folder tree is disk work, so it runs on the IO dispatcher rather than
            // the main thread. The effect also runs once on first composition, which is how the
            // initial size gets filled in.
            withContext(Dispatchers.IO) {
                // The size is measured from whatever is on disk at that moment. After a clear, it
                // reflects only what the deletion left behind.
                cacheSize = SettingsFragment.getFolderSize(cacheDir)
            }
        }
        
        // Groups and items appear in the order given here. Each ListPreference builds its entries
        // by zipping an integer value array with a name array: pairs are matched by index, extra
        // items in the longer array are dropped, and toMap keeps the last name if a value repeats.
        // The TV group is enabled only when the layout is TV or emulator. Every slider is limited
        // to 5..60.
        return persistentListOf(
            Preference.PreferenceGroup(
                title = "Subtitles",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.TextPreference(
                        title = "Subtitle style",
                        subtitle = "Size, font and colours",
                        icon = painterResource(R.drawable.subtitles_gear_24px),
                        onClick = {
                            SubtitlesFragment.push(CommonActivity.activity, false)
                        }
                    ),
                    Preference.PreferenceItem.TextPreference(
                        title = "Cast subtitles",
                        subtitle = "Subtitle style on Chromecast",
                        icon = painterResource(R.drawable.cast),
                        onClick = {
                            ChromecastSubtitlesFragment.push(CommonActivity.activity, false)
                        }
                    )
                )
            ),
            Preference.PreferenceGroup(
                title = "Playback",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.pipEnabled,
                        title = "Picture in picture",
                        subtitle = "Keep watching in a small window",
                        icon = painterResource(R.drawable.pip_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.autoPlayEnabled,
                        title = "Autoplay next episode",
                        subtitle = "Start the next one when this ends",
                        icon = painterResource(R.drawable.skip_next_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.startPaused,
                        title = "Start paused",
                        subtitle = "Wait for you to press play",
                        icon = painterResource(R.drawable.pause_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.skipOpEnabled,
                        title = "Skip intros",
                        subtitle = "Show a skip button for openings",
                        icon = painterResource(R.drawable.keyboard_double_arrow_right_24px),
                    ),
                    Preference.PreferenceItem.TextPreference(
                        title = "Advanced",
                        subtitle = "Speed, rotation, decoding, overlays and more",
                        icon = painterResource(R.drawable.memory_24px),
                        onClick = {
                            CommonActivity.activity?.let {
                                // The navigation runs only when CommonActivity.activity is
                                // non-null. When it is null, tapping "Advanced" does nothing.
                                UIHelper.navigate(it, R.id.navigation_settings_player_advanced)
                            }
                        }
                    ),
                )
            ),
            Preference.PreferenceGroup(
                title = "Gestures",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.swipeHorizontalEnabled,
                        title = "Swipe to seek",
                        subtitle = "Slide left or right to jump",
                        icon = painterResource(R.drawable.swipe_24px), 
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.swipeVerticalEnabled,
                        title = "Brightness and volume",
                        subtitle = "Slide up or down on either side",
                        icon = painterResource(R.drawable.swipe_vertical_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.doubleTapToSeekEnabled,
                        title = "Double tap to seek",
                        subtitle = "Tap the screen edges to skip",
                        icon = painterResource(R.drawable.touch_double_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = settings.player.doubleTapToPauseEnabled,
                        title = "Double tap to pause",
                        subtitle = "Tap the middle to pause or play",
                        icon = painterResource(R.drawable.touch_double_24px),
                    ),
                    Preference.PreferenceItem.SliderPreference(
                        pref = settings.player.doubleTapTime,
                        title = "Seek amount",
                        range = 5..60,
                        icon = painterResource(R.drawable.go_forward_30),
                    )
                )
            ),
            Preference.PreferenceGroup(
                title = stringResource(R.string.pref_category_android_tv),
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.SliderPreference(
                        pref = settings.player.tvSeekOnTime,
                        title = stringResource(R.string.android_tv_interface_on_seek_settings),
                        subtitle = stringResource(R.string.android_tv_interface_on_seek_settings_summary),
                        range = 5..60,
                        icon = painterResource(R.drawable.go_forward_30),
                    ),
                    Preference.PreferenceItem.SliderPreference(
                        pref = settings.player.tvSeekOffTime,
                        title = stringResource(R.string.android_tv_interface_off_seek_settings),
                        subtitle = stringResource(R.string.android_tv_interface_off_seek_settings_summary),
                        range = 5..60,
                        icon = painterResource(R.drawable.go_forward_30),
                    )
                ),
                enabled = TV.or(EMULATOR).isLayout()
            ),
            Preference.PreferenceGroup(
                title = "Buffering",
                preferenceItems = persistentListOf(
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.bufferDiskMB,
                        title = "Disk buffer",
                        subtitle = "%s\nStored on your phone while you watch",
                        icon = painterResource(R.drawable.hard_drive_24px),
                        entries = (integerArrayResource(R.array.video_buffer_size_values) zip stringArrayResource(R.array.video_buffer_size_names)).toMap(),
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.bufferRamMB,
                        title = "Memory buffer",
                        subtitle = "%s\n${stringResource(R.string.video_ram_description)}",
                        icon = painterResource(R.drawable.memory_alt_24px),
                        entries = (integerArrayResource(R.array.video_buffer_size_values) zip stringArrayResource(R.array.video_buffer_size_names)).toMap(),
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = settings.player.bufferTimeSec,
                        title = "Buffer length",
                        subtitle = "%s\n${stringResource(R.string.video_ram_description)}",
                        icon = painterResource(R.drawable.history_toggle_off_24px),
                        entries = (integerArrayResource(R.array.video_buffer_length_values) zip stringArrayResource(R.array.video_buffer_length_names)).toMap(),
                    ),
                    Preference.PreferenceItem.TextPreference(
                        title = "Clear buffer",
                        subtitle = Formatter.formatShortFileSize(LocalContext.current, cacheSize),
                        icon = painterResource(R.drawable.ic_baseline_delete_outline_24),
                        onClick = {
                            ioSafe {
                                // Runs inside ioSafe, off the main thread. The Boolean result of
                                // deleteRecursively is ignored, so a partial failure still leads
                                // on to the reload step.
                                cacheDir.deleteRecursively()
                                // Sits after the deletion in the same block, so the effect
                                // re-measures only once the deletion has returned. For example, a
                                // cache of 120 MB that deletes fully would then show 0 B, while
                                // any files that could not be removed would still be counted.
                                reload++
                            }
                        }
                    )
                )
            ),
        )
    }
}
