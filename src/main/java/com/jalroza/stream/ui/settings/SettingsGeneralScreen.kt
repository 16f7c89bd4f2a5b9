/*
 * Builds the general settings screen as a list of preference groups: downloads, app icon and a
 * legal notice. Choosing a download folder goes through a document-tree picker. Its result takes
 * persistable read/write permission, then stores both the URI string and a readable path in
 * AppSettings. A remembered boolean drives the battery dialog. The background-downloads item sets
 * it only when the app is restricted. Each of the dialog's two callbacks clears it before either
 * turning off the battery optimization setting or opening the system request.
 */
package com.jalroza.stream.ui.settings

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.lagradost.safefile.SafeFile
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.Preference.PreferenceGroup
import com.priverix.presentation.settings.Preference.PreferenceItem
import com.priverix.presentation.settings.SearchableSettings
import com.priverix.presentation.settings.collectAsState
import com.jalroza.stream.APIHolder
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.R
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream4.AppSettings
import com.jalroza.stream4.compose.ActionDialog
import com.jalroza.stream4.compose.PHONE
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.rememberAppSettings
import kotlinx.collections.immutable.persistentListOf

/**
 * Holds no state of its own: visibility lives in Compose `remember` and choices live in
 * AppSettings, so `getPreferences` must be called from composition.
 */
object SettingsGeneralScreen : SearchableSettings {
    @Composable
    override fun getTitleRes() = stringResource(R.string.category_general)

    @Composable
    override fun getPreferences(): List<Preference> {
        // Shared by the slider preferences and by the battery dialog callback that writes
        // `batterOptimization`.
        val settings = rememberAppSettings()
        val context = LocalContext.current
        settings.general.bananas.collectAsState()
        // Collected as state so the "Save downloads to" summary recomposes as soon as the picker
        // stores a new visual path.
        val currentDownloadPath =
            settings.general.downloadPathVisual.collectAsState()
        // Remembered so the dialog's visibility survives recomposition; it starts hidden until the
        // background-downloads item opens it.
        val batteryDialogState = remember { mutableStateOf(false) }

        // The launcher must be registered during composition; the preference click later launches
        // it, passing `Uri.EMPTY` as the starting location.
        val pickDirectory = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocumentTree()
        ) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            try {
                // Uses the application context from `CloudStreamApp` rather than the composable's
                // context; if that is null the selection is dropped without saving.
                val context = CloudStreamApp.context ?: return@rememberLauncherForActivityResult
                val settingsManager = AppSettings(context)

                // Persist read/write access to the picked directory
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )

                // Resolves the tree URI to a file path where possible; either the wrapper or its
                // path may be null.
                val dir = SafeFile.fromUri(context, uri)
                val fullPath = dir?.filePath()

                // Print the selected URI and its resolved file path
                println("Selected URI path: $uri - Full path: $fullPath")

                // For example, if `filePath()` yields null, the summary shows the full content URI
                // string instead of a readable folder path.
                val displayPath = fullPath ?: uri.toString()

                // Save the URI and its human-readable path
                settingsManager.general.downloadPath.set(uri.toString())
                // The raw URI is stored for later access; this second key only feeds the summary
                // text.
                settingsManager.general.downloadPathVisual.set(displayPath)
            } catch (e: Throwable) {
                // If the permission call or SafeFile throws before either `set`, the previously
                // stored path stays as it was.
                logError(e)
            }
        }

        // Explains the battery restriction and offers to lift it
        if (isBatteryDialogVisible(batteryDialogState)) {
            // Both callbacks hide the dialog first. One turns off the battery optimization setting
            // and the other asks the system to ignore optimizations.
            ActionDialog(
                stringResource(R.string.battery_dialog_title),
                stringResource(R.string.battery_dialog_message),
                painterResource(R.drawable.battery_alert_24px),
                stringResource(R.string.ok),
                stringResource(R.string.cancel),
                { dismissBatteryDialogAndDisableOptimization(settings, batteryDialogState) },
                { dismissBatteryDialogAndRequest(context, batteryDialogState) }
            )
        }

        val universalLanguage = "universal" to stringResource(R.string.all_languages_preference)
        val languages = APIHolder.apis.withLock { APIHolder.apis.map { it.lang }.distinct() }
            .sortedWith(LanguageNameComparator())

        // Items appear on screen in this order; the legal notice sits at top level, after both
        // groups.
        return persistentListOf(
            // Power / background downloads section
            PreferenceGroup(
                title = stringResource(R.string.title_downloads),
                preferenceItems = persistentListOf(
                    PreferenceItem.CustomPreference(
                        title = "Storage",
                        content = {
                           
                        }
                    ),
                    PreferenceItem.TextPreference(
                        title = "Save downloads to",
                        summary = currentPathLabel(currentDownloadPath),
                        onClick = {
                            pickDirectory.launch(android.net.Uri.EMPTY)
                        },
                        icon = painterResource(R.drawable.netflix_download)
                    ),


                     PreferenceItem.SliderPreference(
                        value = settings.general.parallelDownloads,
                        title = "Downloads at once",
                        description = "How many files download together",
                        range = 1..10,
                        icon = painterResource(R.drawable.arrow_or_edge_24px)
                    ),
                    PreferenceItem.SliderPreference(
                        value = settings.general.concurrentConnections,
                        title = "Speed boost",
                        description = "Connections per file. Higher can be faster",
                        range = 1..10,
                        icon = painterResource(R.drawable.arrow_and_edge_24px)
                    ),
                    PreferenceItem.TextPreference(
                        title = "Background downloads",
                        enabled = isLayout(PHONE),
                        onClick = {
                            // Check if app is restricted
                            if (com.jalroza.stream.utils.BatteryOptimizationChecker.isAppRestricted(context)) {
                                // Opens the explanatory dialog only when the checker reports a
                                // restriction; an unrestricted app gets a toast instead.
                                setBatteryDialogVisible(batteryDialogState, true)
                            } else {
                                com.jalroza.stream.CommonActivity.showToast(R.string.app_unrestricted_toast)
                            }
                        },
                        icon = painterResource(R.drawable.battery_alert_24px)
                    ),
                )
            ),

            PreferenceGroup(
                title = "App icon",
                preferenceItems = persistentListOf(
                    PreferenceItem.TextPreference(
                        title = "App logo",
                        summary = "Choose your launcher icon",
                        onClick = {
                            val activity = com.jalroza.stream.CommonActivity.activity
                            if (activity != null) {
                                // The picker needs a live activity; when `CommonActivity.activity`
                                // is null the click does nothing.
                                com.jalroza.stream.jalroza.JalrozaLogos.showPicker(activity)
                            }
                        },
                        icon = painterResource(R.drawable.format_paint_24px)
                    )
                )
            ),

            PreferenceItem.InfoPreference(
                stringResource(R.string.legal_notice_text),
            ),
        )
    }
    
    // --- State helpers ---
    @Composable
    private fun currentPathLabel(state: androidx.compose.runtime.State<String?>) = state.value

    /**
     * Reading `value` inside a composable subscribes the caller, so toggling the state recomposes
     * the screen and shows or hides the dialog.
     */
    @Composable
    private fun isBatteryDialogVisible(state: androidx.compose.runtime.State<Boolean>) = state.value

    /**
     * Not composable, so it can be called from click handlers and dialog callbacks; writing the
     * state triggers recomposition.
     */
    private fun setBatteryDialogVisible(state: androidx.compose.runtime.MutableState<Boolean>, visible: Boolean) {
        state.value = visible
    }

    /**
     * Hides the dialog and stores false in `batterOptimization` in one step, so the setting is
     * written only when this callback runs.
     */
    private fun dismissBatteryDialogAndDisableOptimization(
        settings: com.jalroza.stream4.AppSettings,
        batteryDialogState: androidx.compose.runtime.MutableState<Boolean>
    ) {
        setBatteryDialogVisible(batteryDialogState, false)
        settings.general.batterOptimization.set(false)
    }

    /**
     * Hides the dialog before showing the system request, so the dialog is already closed when the
     * user returns from it.
     */
    private fun dismissBatteryDialogAndRequest(
        context: android.content.Context,
        batteryDialogState: androidx.compose.runtime.MutableState<Boolean>
    ) {
        setBatteryDialogVisible(batteryDialogState, false)
        // Request "Ignore Battery Optimization" dialog
        com.jalroza.stream.utils.BatteryOptimizationChecker.showRequestIgnoreBatteryOptDialog(context)
    }
    
}
