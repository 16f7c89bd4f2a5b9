/*
 * Shows the app-update dialog from a shared view model. githubViewModel creates or reuses a
 * GithubViewModel scoped to the host activity, GithubView collects its state flow, and GithubState
 * turns the current dialog state into a title, a message and buttons for a single AlertDialog.
 * Buttons and outside dismissal only send actions through onAction, so the view model owns every
 * state change and these composables keep no state of their own. Nothing is drawn when there is no
 * ComponentActivity host or the state carries no dialog.
 */
package com.jalroza.stream

import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.priverix.material.padding
import com.jalroza.stream.mvvm.getStackTracePretty
import com.jalroza.stream.ui.settings.ApkUpdater
import com.jalroza.stream.ui.settings.GithubAction
import com.jalroza.stream.ui.settings.GithubState
import com.jalroza.stream.ui.settings.GithubUpdateDialogState
import com.jalroza.stream.ui.settings.GithubViewModel
import com.jalroza.stream.utils.GitInfo
import com.jalroza.stream4.compose.BlackButton
import com.jalroza.stream4.compose.Screen
import com.jalroza.stream4.compose.WhiteButton
import com.jalroza.stream4.rememberAppSettings

object MainActivityScreen : Screen {
    @Composable
    fun githubViewModel(): GithubViewModel? {
        // Returns null when the composition is not hosted by a ComponentActivity. Callers treat
        // null as "draw nothing".
        val context = LocalActivity.current as? ComponentActivity ?: return null
        val settings = rememberAppSettings()
        // The store owner is the activity, so every caller in that activity gets the same
        // instance. The factory lambda only runs when the store has none yet, so the settings and
        // commit hash are captured on the first call only.
        return viewModel(viewModelStoreOwner = context) {
            GithubViewModel(
                "recloudstream",
                "cloudstream",
                "pre-release",
                "application/vnd.android.package-archive",
                "5.5.0",
                false,
                false,
                GitInfo.currentCommitHash(context),
                settings,
                ApkUpdater,
            )
        }
    }

    @Composable
    override fun Content() {
        GithubView()
    }

    @Composable
    fun GithubView() {
        (githubViewModel() ?: return).run {
            // collectAsState recomposes on each emitted state. Passing the view model's handler
            // keeps the dialog composable stateless.
            GithubState(state.collectAsState().value, this::onAction)
        }
    }

    @Composable
    fun GithubState(
        updaterState: GithubState,
        onAction: (GithubAction) -> Unit,
    ) {
        (updaterState.dialog ?: return).run {
            // A running download cannot be dismissed from outside the dialog buttons
            var canDismiss = false
            // Each of these four vals must be assigned in every branch, and Kotlin's
            // definite-assignment check enforces it. A new state variant will not compile until
            // its branch sets all four.
            val title: String
            val message: @Composable () -> Unit
            val confirmButton: @Composable () -> Unit
            val dismissButton: @Composable () -> Unit

            // Binding the state to a local val lets the smart casts below reach the fields of
            // Error, UpdateFound and DownloadProgress.
            when (val state = this.state) {
                is GithubUpdateDialogState.Error -> {
                    // Error, Loading and NoUpdateFound return without a dialog unless the check
                    // was started by the user. This keeps automatic checks silent when they fail
                    // or find nothing.
                    if (!isFromUser) return
                    canDismiss = true
                    title = stringResource(R.string.download_failed)
                    message = {
                        Text(
                            text = state.error.getStackTracePretty()
                        )
                    }
                    confirmButton = {
                        WhiteButton(stringResource(R.string.check_for_update)) {
                            // Retrying starts a fresh search for an update instead of repeating
                            // the failed download.
                            onAction(GithubAction.SearchForUpdate)
                        }
                    }
                    dismissButton = {
                        BlackButton(stringResource(R.string.ok)) {
                            onAction(GithubAction.Dismiss)
                        }
                    }
                }

                GithubUpdateDialogState.Loading -> {
                    if (!isFromUser) return
                    canDismiss = true
                    title = stringResource(R.string.loading)
                    message = {
                        LoadingIndicator()
                    }
                    // AlertDialog requires a confirm slot, so an empty lambda leaves it blank
                    // while loading.
                    confirmButton = {}
                    dismissButton = {
                        BlackButton(stringResource(R.string.cancel)) {
                            onAction(GithubAction.Dismiss)
                        }
                    }
                }

                GithubUpdateDialogState.NoUpdateFound -> {
                    if (!isFromUser) return
                    canDismiss = true
                    title = stringResource(R.string.no_update_found)
                    message = {}
                    confirmButton = {
                        WhiteButton(stringResource(R.string.ok)) {
                            onAction(GithubAction.Dismiss)
                        }
                    }
                    dismissButton = {}
                }

                is GithubUpdateDialogState.UpdateFound -> {
                    // UpdateFound has no isFromUser guard, so an automatic check can still offer
                    // the update.
                    canDismiss = true
                    // Each sha falls back when it is missing. The old value falls back to the
                    // fixed version string and the new value to the file's display name.
                    title = stringResource(
                        R.string.new_update_format,
                        state.oldSha ?: "5.5.0",
                        state.newSha ?: state.file.displayName
                    )
                    message = {
                        Text(
                            text = state.file.changeLog
                        )
                    }
                    confirmButton = {
                        WhiteButton(stringResource(R.string.update)) {
                            onAction(GithubAction.Update(state.file))
                        }
                    }
                    dismissButton = {
                        BlackButton(stringResource(R.string.skip_update)) {
                            // Skip sends two actions in order. It first records the skipped file,
                            // then closes the dialog. Dismiss alone would only hide the dialog.
                            onAction(GithubAction.SkipUpdate(state.file))
                            onAction(GithubAction.Dismiss)
                        }
                        BlackButton(stringResource(R.string.cancel)) {
                            onAction(GithubAction.Dismiss)
                        }
                    }
                }

                is GithubUpdateDialogState.DownloadProgress -> {
                    // canDismiss stays false in this branch, so a back press or an outside tap
                    // does nothing. Only the Cancel button below sends Dismiss.
                    title = stringResource(R.string.update_notification_downloading)
                    message = {
                        val total = state.total
                        val context = LocalContext.current
                        if (total != null) {
                            // For example, progress 5,000,000 of a total of 20,000,000 gives 0.25,
                            // which is shown as 25% and a quarter-filled bar. coerceIn clamps the
                            // value when progress is negative or runs past the reported total.
                            val fraction =
                                (state.progress.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = "${(fraction * 100f).toInt()}% (${
                                        Formatter.formatFileSize(
                                            context,
                                            state.progress
                                        )
                                    } / ${Formatter.formatFileSize(context, total)})",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onBackground,
                                    textAlign = TextAlign.Center,
                                )
                                Spacer(modifier = Modifier.height(MaterialTheme.padding.medium))
                                LinearProgressIndicator(
                                    progress = { fraction },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                                )
                            }
                        } else {
                            // Without a known total, only the bytes received so far are shown. The
                            // bar has no progress lambda, so it renders as indeterminate.
                            Column(
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = Formatter.formatFileSize(context, state.progress),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onBackground,
                                    textAlign = TextAlign.Center,
                                )
                                Spacer(modifier = Modifier.height(MaterialTheme.padding.medium))
                                // Omitting progress selects the indeterminate overload of
                                // LinearProgressIndicator.
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.onBackground,
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                                )
                            }
                        }
                    }
                    confirmButton = {}
                    // Cancel sends the same Dismiss action as the other states. Whether that stops
                    // the transfer is up to the view model.
                    dismissButton = {
                        BlackButton(stringResource(R.string.cancel)) {
                            onAction(GithubAction.Dismiss)
                        }
                    }
                }
            }

            // onDismissRequest only forwards Dismiss when the branch set canDismiss. With
            // usePlatformDefaultWidth off, the platform's default width cap is not applied, which
            // leaves room for stack traces and changelogs.
            AlertDialog(
                onDismissRequest = {
                    if (canDismiss) onAction(GithubAction.Dismiss)
                },
                confirmButton = confirmButton,
                dismissButton = dismissButton,
                title = { Text(title) },
                text = message,
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                ),
                containerColor = MaterialTheme.colorScheme.background,
            )
        }
    }
}
