/*
 * Disposal result that hides the software keyboard once its effect leaves composition.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

class SettingsFragmentScreenSettingsSearchDispose(
    private val keyboardController: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null controller makes disposal do nothing.
        keyboardController?.hide()
    }
}
