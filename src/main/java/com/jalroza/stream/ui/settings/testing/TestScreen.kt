/*
 * Renders the test screen's content in preview tooling at several screen sizes. The data comes
 * from a searchable state built from two hard-coded results, and the action handler does nothing.
 * New random uuids are made on every call, so keys differ between preview renders.
 */
package com.jalroza.stream.ui.settings.testing

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import com.jalroza.stream.utils.TestingUtils
import com.jalroza.stream4.state.LogLevel
import com.jalroza.stream4.state.SearchableDataState
import com.jalroza.stream4.state.SortByName
import com.jalroza.stream4.theme.CloudStreamPreviewTheme
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.persistentMapOf

@PreviewScreenSizes
@Composable
fun Preview() {
    // Each uuid is used both as the map key and as an argument to the result it points to.
    val key1 = Uuid.random()
    val key2 = Uuid.random()
    CloudStreamPreviewTheme {
        // The second result adds an Error log level and a provider result built from false and a
        // bare Throwable, so it differs from the plain first entry.
        TestScreen.Content(
            TestState(
                items = SearchableDataState.from(
                    DerivedTestState(),
                    persistentMapOf(
                        key1 to ImmutableTestResult(
                            "test",
                            "en",
                            "test plugin",
                            key1
                        ),
                        key2 to ImmutableTestResult(
                            "aaa",
                            "se",
                            "test plugin",
                            key2,
                            error = LogLevel.Error,
                            providerTestResult = TestingUtils.TestResultProvider(
                                false,
                                Throwable()
                            )
                        )
                    ),
                    SortByName { it.name },
                    null
                )
            )
        ) { }
    }
}
