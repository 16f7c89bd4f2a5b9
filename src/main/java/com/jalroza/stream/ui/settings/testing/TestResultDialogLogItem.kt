/*
 * Draws one log line of the result dialog, with focus moves to the start and end sides going to
 * the dismiss and confirm requesters.
 */
package com.jalroza.stream.ui.settings.testing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import com.jalroza.stream4.state.LogItem

@Composable
internal fun TestResultDialogLogItem(
    scope: LazyItemScope,
    index: Int,
    logItems: List<LogItem>,
    dismissFocus: FocusRequester,
    confirmFocus: FocusRequester,
) {
    val item = logItems[index]
    // Keyed on both requesters, so the focus callback is rebuilt only when either one changes, not
    // on every recomposition.
    val action = remember(dismissFocus, confirmFocus) {
        FocusPropertiesAction(
            dismissFocus,
            confirmFocus
        )
    }
    TestScreen.LogItem(
        item,
        Modifier.focusProperties(action)
    )
}
