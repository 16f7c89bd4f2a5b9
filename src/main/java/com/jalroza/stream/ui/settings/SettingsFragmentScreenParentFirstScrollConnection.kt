/*
 * Nested scroll connection that lets an outer ScrollState take scroll-forward deltas before the
 * inner scrollable child receives them.
 */
package com.jalroza.stream.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

    class SettingsFragmentScreenParentFirstScrollConnection internal constructor(
        private val outerListState: ScrollState,
    ) : NestedScrollConnection {
        override fun onPreScroll(
            available: Offset,
            source: NestedScrollSource
        ): Offset {
            // Only negative y is intercepted, and only while the outer state can still scroll
            // forward; otherwise the child gets the whole delta.
            return if (available.y < 0 && outerListState.canScrollForward) {
                // The sign is flipped for dispatchRawDelta; e.g. available.y = -30 dispatches 30,
                // and if the parent takes 20, -20 is reported consumed, leaving -10.
                val consumedByParent = outerListState.dispatchRawDelta(-available.y)
                Offset(0f, -consumedByParent)
            } else {
                Offset.Zero
            }
        }
    }
