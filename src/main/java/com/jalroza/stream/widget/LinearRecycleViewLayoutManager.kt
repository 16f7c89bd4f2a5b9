/*
 * Keeps vertical list focus inside the list except at its ends. Pressing down on the last item or
 * up on the first jumps to the views whose ids were passed in, and every other case uses the
 * default focus search.
 */
package com.jalroza.stream.widget

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager

class LinearRecycleViewLayoutManager(val context: Context, val nextFocusUp: Int, val nextFocusDown: Int) :
    LinearLayoutManager(context) {
    // Moves focus out of the list to the given views at its first and last item
    override fun onInterceptFocusSearch(focused: View, direction: Int): View? {
        // Any Throwable raised during the lookup falls back to the default search.
        return try {
            val currentPosition = getPosition(focused)
            // The ids are looked up from the focused view's root, so the targets can sit anywhere
            // in the window.
            val view: View? = when {
                currentPosition == itemCount - 1 && direction == View.FOCUS_DOWN -> {
                    focused.rootView.findViewById(nextFocusDown)
                }
                currentPosition == 0 && direction == View.FOCUS_UP -> {
                    focused.rootView.findViewById(nextFocusUp)
                }
                else -> {
                    super.onInterceptFocusSearch(focused, direction)
                }
            }
            // A target id that isn't found also falls back to the default search.
            if (view != null) view else super.onInterceptFocusSearch(focused, direction)
        } catch (e: Throwable) {
            super.onInterceptFocusSearch(focused, direction)
        }
    }
}
