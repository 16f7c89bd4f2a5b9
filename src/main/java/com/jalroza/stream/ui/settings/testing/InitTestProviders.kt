/*
 * Copies the global provider list inside its withLock block into a persistent list, then sends
 * that snapshot as an Init action.
 */
package com.jalroza.stream.ui.settings.testing

import com.jalroza.stream.APIHolder
import kotlinx.collections.immutable.toPersistentList

fun initTestProviders(viewModel: TestViewModel) {
    val providers = APIHolder.allProviders.withLock { APIHolder.allProviders.toPersistentList() }
    viewModel.onAction(
        TestAction.Init(providers)
    )
}
