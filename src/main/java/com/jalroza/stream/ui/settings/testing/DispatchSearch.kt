/*
 * Sends the search field's current text, copied to a String, as a Search action.
 */
package com.jalroza.stream.ui.settings.testing

import androidx.compose.foundation.text.input.TextFieldState

internal fun dispatchSearch(
    onAction: (TestAction) -> Unit,
    textFieldState: TextFieldState
) {
    onAction(
        TestAction.Search(
            textFieldState.text.toString()
        )
    )
}
