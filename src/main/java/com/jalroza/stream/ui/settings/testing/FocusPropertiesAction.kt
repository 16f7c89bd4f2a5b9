/*
 * Focus-properties callback that sends start and end focus moves to two given requesters.
 */
package com.jalroza.stream.ui.settings.testing

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class FocusPropertiesAction(
    private val dismissFocus: FocusRequester,
    private val confirmFocus: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Moving toward the start side reaches dismiss, and moving toward the end side reaches
        // confirm.
        properties.start = dismissFocus
        properties.end = confirmFocus
    }
}
