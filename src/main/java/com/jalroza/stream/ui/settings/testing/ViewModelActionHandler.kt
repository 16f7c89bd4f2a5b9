/*
 * Forwards each action it receives, unchanged, to the view model's onAction.
 */
package com.jalroza.stream.ui.settings.testing

internal class ViewModelActionHandler(val viewModel: TestViewModel) : (TestAction) -> Unit {
    override fun invoke(action: TestAction) {
        viewModel.onAction(action)
    }
}
