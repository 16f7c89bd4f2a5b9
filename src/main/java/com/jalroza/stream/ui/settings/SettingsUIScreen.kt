/*
 * Builds the appearance settings page as a searchable settings object. getPreferences reads the
 * app settings holder during composition and returns four preference groups whose items are bound
 * to its ui and provider preferences. Most switches only bind a preference. The theme, layout,
 * overscan and poster-size items have handlers that store the new value themselves and then push
 * it into live activity or adapter state. Theme and layout changes end by recreating the current
 * activity, overscan pads the main activity's home root, and poster size resets the shared view
 * pools of three adapters.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.integerArrayResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import com.jalroza.stream.SearchQuality
import com.jalroza.stream.mvvm.safe
import com.jalroza.stream.ui.clear
import com.jalroza.stream.ui.home.HomeChildItemAdapter
import com.jalroza.stream.ui.home.ParentItemAdapter
import com.jalroza.stream.ui.search.SearchAdapter
import com.jalroza.stream.utils.UIHelper
import com.jalroza.stream4.compose.TV
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.rememberAppSettings

import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentMap

/**
 * Declared as an object, so one instance supplies both the title and the preference list; both
 * members are composable and can only be called from composition.
 */
object SettingsUIScreen : SearchableSettings {

  /**
   * Returns the resolved text of the appearance category string, not a resource id, because
   * stringResource resolves it against the current composition's resources.
   */
  @Composable
  override fun getTitleRes(): String = stringResource(R.string.category_appearance)

  /**
   * The list is rebuilt on every composition, so enabled flags are computed from preference values
   * at that moment. For example, pure black is enabled only while the stored theme equals
   * "JalrozaNight", the key shown as Gold. Each custom handler stores the value itself and returns
   * false. The poster-size handler clears the three shared pools and passes the new size straight
   * to updatePosterSize before posterSize.set runs, since at that point the preference still holds
   * the old value.
   */
  @Composable
  override fun getPreferences(): List<Preference> {
    // Every item below binds to and writes through this one holder, so the handlers' set calls and
    // the enabled checks all refer to the same preferences.
    val appSettings = rememberAppSettings()
    // List entries map stored values to labels. The theme stores "JalrozaNight" or "JalrozaEmber",
    // and layout and confirm-exit pair an integer array with a label array by position. zip stops
    // at the shorter array and toMap keeps the last label for a repeated value, so values [0, 1]
    // with labels [A, B, C] yield {0=A, 1=B}. Overscan and the clock switch are enabled only when
    // isLayout(TV) holds. Overscan spans 0 to 100 and poster size spans 0 to 15. The quality
    // filter lists every SearchQuality constant, labelled through toStringRes.
    return persistentListOf(
        Preference.PreferenceGroup(
            title = "Look and feel",
            preferenceItems =
                persistentListOf(
                    Preference.PreferenceItem.CustomPreference(
                        title = "Appearance",
                        content = { AppearanceSheet() },
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = appSettings.ui.theme,
                        entries =
                            mapOf(
                                    "JalrozaNight" to "Gold",
                                    "JalrozaEmber" to "Red",
                                )
                                .toPersistentMap(),
                        title = "Theme",
                        icon = painterResource(R.drawable.palette_24px),
                        onValueChanged = {
                          appSettings.ui.theme.set(it)
                          safe { CommonActivity.activity?.recreate() }
                          false
                        },
                        content = { AppearanceSheet() },
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = appSettings.ui.layout,
                        entries =
                            integerArrayResource(R.array.app_layout_values)
                                .zip(stringArrayResource(R.array.app_layout))
                                .toMap()
                                .toPersistentMap(),
                        title = "Layout",
                        icon = painterResource(R.drawable.responsive_layout_24px),
                        onValueChanged = {
                          appSettings.ui.layout.set(it)
                          safe {
                            // The theme and layout handlers store first and recreate last, so the
                            // rebuilt activity starts with the new value. Here updateTv receives
                            // the current activity before that activity is recreated. Both steps
                            // run inside safe. If CommonActivity.activity is null, each ?.let call
                            // is skipped, but the value remains stored.
                            CommonActivity.activity?.let { Globals.updateTv(it) }
                            CommonActivity.activity?.recreate()
                          }
                          false
                        },
                    ),
                ),
        ),
        Preference.PreferenceGroup(
            title = "Browsing",
            preferenceItems =
                persistentListOf(
                    Preference.PreferenceItem.SliderPreference(
                        pref = appSettings.ui.overscanDp,
                        title = stringResource(R.string.overscan_settings),
                        subtitle = stringResource(R.string.overscan_settings_des),
                        valueRange = 0..100,
                        enabled = isLayout(TV),
                        onValueChanged = {
                          appSettings.ui.overscanDp.set(it)
                          CommonActivity.activity.let { act ->
                            var padding = with(UIHelper) { it.toPx }
                            // The activity is read here without a safe call. A null activity fails
                            // the is test, as does any activity that is not MainActivity, so in
                            // both cases only the stored value changes and the computed pixel
                            // value goes unused.
                            if (act is MainActivity) {
                              // The same pixel value is applied to all four sides of the home
                              // root. Because of the safe calls, nothing is applied when binding
                              // or homeRoot is null.
                              act.binding?.homeRoot?.setPadding(padding, padding, padding, padding)
                            }
                          }
                          false
                        },
                        icon = painterResource(id = R.drawable.arrows_input_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.searchSuggestions,
                        title = "Search suggestions",
                        subtitle = "Suggest titles as you type",
                        icon = painterResource(id = R.drawable.tooltip_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.pureBlack,
                        title = "Pure black",
                        subtitle = "True black background on the Gold theme",
                        icon = painterResource(id = R.drawable.tooltip_24px),
                        enabled = appSettings.ui.theme.get() == "JalrozaNight",
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.hapticsEnabled,
                        title = "Haptics",
                        subtitle = "Small vibrations on taps and sliders",
                        icon = painterResource(id = R.drawable.tooltip_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.reduceMotion,
                        title = "Reduce motion",
                        subtitle = "Fewer animations and floating effects",
                        icon = painterResource(id = R.drawable.shuffle_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.trailersEnabled,
                        title = "Trailers",
                        icon = painterResource(id = R.drawable.baseline_theaters_24),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.castEnabled,
                        title = "Cast",
                        icon = painterResource(id = R.drawable.face_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.showMetadataOverlay,
                        title = "Player info",
                        icon = painterResource(id = R.drawable.metadata_overlay_icon),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.showClock,
                        title = stringResource(R.string.tv_layout_clock_settings),
                        subtitle = stringResource(R.string.tv_layout_clock_settings_des),
                        enabled = isLayout(TV),
                        icon = painterResource(id = R.drawable.ic_baseline_clock_24),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.randomButtonEnabled,
                        title = "Surprise me button",
                        subtitle = "Pick something for me on Home and Library",
                        icon = painterResource(id = R.drawable.shuffle_24px),
                    ),
                    Preference.PreferenceItem.ListPreference(
                        pref = appSettings.ui.confirmExit,
                        entries =
                            integerArrayResource(R.array.confirm_exit_values)
                                .zip(stringArrayResource(R.array.confirm_exit))
                                .toMap(),
                        title = "Ask before leaving",
                        subtitle = "Confirm when you press back to exit",
                        icon = painterResource(id = R.drawable.ic_baseline_exit_24),
                    ),
                ),
        ),
        Preference.PreferenceGroup(
            title = "Posters",
            preferenceItems =
                persistentListOf(
                    Preference.PreferenceItem.MultiSelectListPreference(
                        pref = appSettings.ui.filterQuality,
                        entries = SearchQuality.entries.associateWith { stringResource(it.toStringRes()) },
                        title = "Hide these qualities",
                        icon = painterResource(id = R.drawable.filter_alt_24px),
                    ),
                    Preference.PreferenceItem.MultiSelectListPreference(
                        pref = appSettings.provider.displayDubSub,
                        entries =
                            mapOf(
                                "None" to stringResource(R.string.none),
                                "Dubbed" to stringResource(R.string.app_dubbed_text),
                                "Subbed" to stringResource(R.string.app_subbed_text),
                            ),
                        title = "Anime language tags",
                        icon = painterResource(id = R.drawable.audio_capture_24px),
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.bottomTitle,
                        title = "Title under poster",
                        subtitle = "Show the title below each poster",
                        icon = painterResource(id = R.drawable.title_24px),
                    ),
                    Preference.PreferenceItem.SliderPreference(
                        pref = appSettings.ui.posterSize,
                        title = "Poster size",
                        subtitle = "Make posters bigger or smaller",
                        valueRange = 0..15,
                        onValueChanged = {
                          HomeChildItemAdapter.sharedPool.clear()
                          ParentItemAdapter.sharedPool.clear()
                          SearchAdapter.sharedPool.clear()
                          CommonActivity.activity?.let { ctx -> HomeChildItemAdapter.updatePosterSize(ctx, it) }
                          appSettings.ui.posterSize.set(it)
                          false
                        },
                        icon = painterResource(id = R.drawable.baseline_grid_view_24),
                    ),
                ),
        ),
        // Per-element poster overlay toggles.
        Preference.PreferenceGroup(
            title = "On each poster",
            preferenceItems =
                persistentListOf(
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.posterShowRating,
                        title = "Rating",
                    ),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.posterShowEpisode,
                        title = "Episode count",
                    ),
                    Preference.PreferenceItem.SwitchPreference(pref = appSettings.ui.posterShowTitle, title = "Title"),
                    Preference.PreferenceItem.SwitchPreference(
                        pref = appSettings.ui.posterShowHd,
                        title = "Quality tag",
                    ),
                    Preference.PreferenceItem.SwitchPreference(pref = appSettings.ui.posterShowDub, title = "Dub tag"),
                    Preference.PreferenceItem.SwitchPreference(pref = appSettings.ui.posterShowSub, title = "Sub tag"),
                ),
        ),
    )
  }

  /**
   * Draws a 20 dp filled circle after 15 dp of start padding, so it takes 35 dp of width. Border
   * comes before background in the modifier chain, so the 1.5 dp onBackground outline is drawn
   * over the fill.
   */
  @Composable
  fun RoundColor(color: Color) {
    Box(
        modifier =
            Modifier.padding(start = 15.dp)
                .size(20.dp)
                .border(1.5.dp, MaterialTheme.colorScheme.onBackground, CircleShape)
                .background(color, CircleShape)
    )
  }

  /**
   * Maps each quality to the string resource used as its label in the quality filter entries. The
   * when is an expression with no else branch, so adding a SearchQuality constant without a case
   * here stops compilation instead of falling back to a default label.
   */
  fun SearchQuality.toStringRes(): Int =
      when (this) {
        SearchQuality.FourK -> R.string.quality_4k
        SearchQuality.BlueRay -> R.string.quality_blueray
        SearchQuality.Cam -> R.string.quality_cam
        SearchQuality.CamRip -> R.string.quality_cam_rip
        SearchQuality.DVD -> R.string.quality_dvd
        SearchQuality.HD -> R.string.quality_hd
        SearchQuality.HQ -> R.string.quality_hq
        SearchQuality.HdCam -> R.string.quality_cam_hd
        SearchQuality.Telecine -> R.string.quality_tc
        SearchQuality.Telesync -> R.string.quality_ts
        SearchQuality.WorkPrint -> R.string.quality_workprint
        SearchQuality.SD -> R.string.quality_sd
        SearchQuality.UHD -> R.string.quality_uhd
        SearchQuality.SDR -> R.string.quality_sdr
        SearchQuality.HDR -> R.string.quality_hdr
        SearchQuality.WebRip -> R.string.quality_webrip
      }
}
