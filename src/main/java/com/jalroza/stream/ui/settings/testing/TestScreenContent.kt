package com.jalroza.stream.ui.settings.testing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalroza.stream4.compose.BlackButton
import com.jalroza.stream4.compose.WhiteButton
import com.jalroza.stream4.state.LogItem
import com.jalroza.stream4.state.LogLevel

/** The provider test screen: a search field, then one row per provider with its outcome. */
object TestScreen {
    /** Opens the screen over the current one and starts a run of every provider. */
    @Composable
    fun Open(onDismiss: () -> Unit) {
        val viewModel = viewModel<TestViewModel>()
        LaunchedEffect(viewModel) { initTestProviders(viewModel) }
        val handler = remember(viewModel) { ViewModelActionHandler(viewModel) }
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                Content(viewModel.state.collectAsState().value, handler)
            }
        }
    }

    @Composable
    fun Content(state: TestState, onAction: (TestAction) -> Unit) {
        val query = rememberTextFieldState(state.query)
        LaunchedEffect(query) { snapshotFlow { query.text.toString() }.collect { dispatchSearch(onAction, query) } }
        val derived = state.items.derived
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Text("Provider tests", style = MaterialTheme.typography.titleLarge)
            Text("${derived.passed} passed · ${derived.failed} failed", style = MaterialTheme.typography.bodySmall)
            TextField(query, Modifier.fillMaxWidth().padding(vertical = 8.dp), placeholder = { Text("Search") })
            val uuids = state.items.keys
            LazyColumn {
                items(uuids.size) { index -> TestResultItem(this, index, uuids, state, onAction) }
            }
        }
    }

    @Composable
    fun TestResult(item: ImmutableTestResult, onAction: (TestAction) -> Unit, modifier: Modifier = Modifier) {
        var open by remember { mutableStateOf(false) }
        Row(modifier.fillMaxWidth().clickable { open = true }.padding(vertical = 10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.bodyLarge)
                Text(item.lang, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                item.status,
                color = if (item.error == LogLevel.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
        if (open) {
            val dismissFocus = remember { FocusRequester() }
            val confirmFocus = remember { FocusRequester() }
            AlertDialog(
                onDismissRequest = { open = false },
                title = { Text(item.name) },
                text = {
                    LazyColumn {
                        items(item.log.size) { index -> TestResultDialogLogItem(this, index, item.log, dismissFocus, confirmFocus) }
                    }
                },
                confirmButton = { WhiteButton("OK") { open = false } },
                dismissButton = { BlackButton("Search similar") { onAction(TestAction.Search(item.name)); open = false } },
            )
        }
    }

    @Composable
    fun LogItem(item: LogItem, modifier: Modifier = Modifier) {
        Text(
            "${item.level.name.first()} ${item.message}",
            modifier = modifier.padding(vertical = 2.dp),
            style = MaterialTheme.typography.bodySmall,
            color = if (item.level == LogLevel.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
    }
}
