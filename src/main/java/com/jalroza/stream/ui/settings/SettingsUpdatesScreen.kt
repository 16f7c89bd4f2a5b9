/*
 * Builds the Backup and App settings groups that SettingsUpdates2 shows. getPreferences runs
 * during composition. It registers a folder picker whose result is written into the backup
 * settings, and it reads the stored display path for the folder item's subtitle. It also keeps two
 * remembered flags, which item clicks set to show the log dialog or the test screen. Backing up,
 * restoring and checking for updates are handed to BackupUtils and the GitHub view model.
 */
package com.jalroza.stream.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.integerArrayResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.lagradost.safefile.SafeFile
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.Preference.PreferenceGroup
import com.priverix.presentation.settings.Preference.PreferenceItem.ListPreference
import com.priverix.presentation.settings.Preference.PreferenceItem.TextPreference
import com.priverix.presentation.settings.SearchableSettings
import com.priverix.presentation.settings.collectAsState
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.MainActivityScreen
import com.jalroza.stream.R
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.ui.settings.logcat.LogcatDialog
import com.jalroza.stream.ui.settings.testing.TestScreen
import com.jalroza.stream.utils.BackupUtils
import com.jalroza.stream4.AppSettings
import com.jalroza.stream4.rememberAppSettings
import kotlinx.collections.immutable.persistentListOf

/**
 * The object has no fields of its own, so per-screen state lives only in the values remembered
 * inside getPreferences.
 */
object SettingsUpdatesScreen : SearchableSettings  {

    @Composable
    override fun getTitleRes(): String = stringResource(R.string.category_backup_restore)

    @Composable
    override fun getPreferences(): List<Preference> {
        val pref = rememberAppSettings()
        // The launcher must be created here, during composition, and is launched later only from
        // the folder item's click. The picker returns null when the user cancels, which leaves the
        // saved folder unchanged.
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocumentTree()
        ) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult

            // This uses the application context, not an activity, and drops the selection silently
            // if that context is unavailable.
            val ctx = CloudStreamApp.context ?: return@rememberLauncherForActivityResult

            try {
                val settings = AppSettings(ctx)

                // Keep read/write access to the chosen folder across restarts
                val flags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                // The grant is taken before anything is saved. If it throws, the exception is
                // logged below and the previous folder stays stored.
                ctx.contentResolver.takePersistableUriPermission(uri, flags)
                val safeFile = SafeFile.fromUri(ctx, uri)
                // This is null when fromUri returns null or when filePath itself yields null.
                val fullPath = safeFile?.filePath()
                println("Selected URI path: $uri - Full path: $fullPath")
                // Shown path falls back to the raw URI when no file path is known
                val visualUri = fullPath ?: uri.toString()

                // path stores the URI string for later access, and visualPath stores only the
                // label used as the subtitle.
                settings.backup.path.set(uri.toString())
                settings.backup.visualPath.set(visualUri)

            } catch (e: Throwable) {
                logError(e)
            }
        }
        // The folder item's subtitle comes from this stored display path, not directly from the
        // picker result.
        val backupPath = pref.backup.visualPath.collectAsState()
        // The Show logs click sets this to true and the dialog's onDismiss resets it; remember
        // keeps the value across recompositions.
        val showDebug = remember { mutableStateOf(false) }

        if (showDebug.value) {
            LogcatDialog(onDismiss = { showDebug.value = false })
        }
        // This may be null, in which case Check for update does nothing.
        val github = MainActivityScreen.githubViewModel()
        val showTests = remember { mutableStateOf(false) }
        // This follows the same pattern as showDebug, for the provider test screen.
        if (showTests.value) {
            TestScreen.Open(onDismiss = { showTests.value = false })
        }
        // The frequency list maps each integer in periodic_work_values to the name at the same
        // index in periodic_work_names. zip stops at the shorter array, so with three values and
        // two names only two choices appear.
        return persistentListOf(
            PreferenceGroup(
                title = "Backup",
                preferenceItems = persistentListOf(
                    TextPreference(
                        title = "Back up now",
                        icon = painterResource(R.drawable.save_as_24px),
                        onClick = {
                            BackupUtils.backup(CommonActivity.activity)
                        },
                    ),
                    ListPreference(
                        pref.backup.frequency,
                        values =
                            integerArrayResource(R.array.periodic_work_values).zip(
                                stringArrayResource(R.array.periodic_work_names)
                            ).toMap(),
                        title = "Automatic backups",
                        icon = painterResource(R.drawable.save_clock_24px),
                    ),
                    TextPreference(
                        title = "Save backups to",
                        subtitle = backupPath.value,
                        icon = painterResource(R.drawable.folder_24px),
                        onClick = {
                            launcher.launch(Uri.EMPTY)
                        },
                    ),
                    TextPreference(
                        title = "Restore from a backup",
                        icon = painterResource(R.drawable.restore_page_24px),
                        onClick = {
                            val activity = CommonActivity.activity
                            if (activity != null) {
                                // When there is no current activity, the restore click is ignored.
                                BackupUtils.restorePrompt(activity)
                            }
                        },
                    ),
                )
            ),
            PreferenceGroup(
                title = "App",
                preferenceItems = persistentListOf(
                    TextPreference(
                        title = stringResource(R.string.check_for_update),
                        icon = painterResource(R.drawable.mobile_arrow_down_24px),
                        onClick = { github?.onAction(GithubAction.SearchForUpdate) },
                    ),
                    TextPreference(
                        title = "Show logs",
                        icon = painterResource(R.drawable.build_24px),
                        onClick = { showDebug.value = true },
                    ),
                    TextPreference(
                        title = "Test providers",
                        icon = painterResource(R.drawable.play_arrow_24px),
                        onClick = { showTests.value = true },
                    ),
                )
            )
        )


    }
}
