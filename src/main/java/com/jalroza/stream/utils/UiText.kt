package com.jalroza.stream.utils

import android.content.Context
import androidx.annotation.StringRes

/** Text that is either given as is or read from a string resource when a context is at hand. */
sealed class UiText {
    abstract fun asStringNull(context: Context?): String?

    class DynamicString(val value: String) : UiText() {
        override fun asStringNull(context: Context?) = value
    }

    class StringResource(@StringRes val resId: Int) : UiText() {
        override fun asStringNull(context: Context?) = context?.getString(resId)
    }
}

fun txt(@StringRes resId: Int): UiText = UiText.StringResource(resId)
