/*
 * Draws the test result stored under the uuid at a list index, with lazy-list item animation.
 */
package com.jalroza.stream.ui.settings.testing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.uuid.Uuid

@Composable
internal fun TestResultItem(
    scope: LazyItemScope,
    index: Int,
    uuids: List<Uuid>,
    state: TestState,
    onAction: (TestAction) -> Unit,
) {
    val uuid = uuids[index]
    // The uuid must be present in the state's data map; a missing entry throws.
    val item = state.items.data[uuid]!!
    TestScreen.TestResult(item, onAction, with(scope) { Modifier.animateItem() })
}
