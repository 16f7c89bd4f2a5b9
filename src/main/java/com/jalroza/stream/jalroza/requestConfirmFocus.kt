package com.jalroza.stream.jalroza

import androidx.compose.ui.focus.FocusRequester

/** Focus the given confirm button; failures are ignored. */
private fun requestConfirmFocus(requester: FocusRequester) {
    // runCatching swallows whatever requestFocus throws, so the caller never sees a failure.
    runCatching { requester.requestFocus() }
}
