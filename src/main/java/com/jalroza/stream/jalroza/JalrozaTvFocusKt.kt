/*
 * Adds a 3 dp accent border with 10 dp rounded corners to an element while it or a descendant has
 * focus, only on TV. onFocusChanged writes remembered state, and the resulting recomposition adds
 * or drops the border.
 */
@file:JvmName("JalrozaTvFocusKt")

package com.jalroza.stream.jalroza

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Accent-coloured border on the focused element. Only active on TV; a no-op otherwise.
 */
fun Modifier.tvFocus(): Modifier = composed {
    // Remembered, so isTv is checked once per composed call site, not on each recomposition.
    val tv = remember { JalrozaTvSignIn.isTv() }
    // Off TV this returns the empty Modifier, so focus is not tracked.
    if (!tv) return@composed Modifier
    val focused = remember { mutableStateOf(false) }
    val accent = Color(jalrozaAccent(LocalContext.current))
    Modifier
        .onFocusChanged { focused.value = it.hasFocus }
        .then(
            if (focused.value)
                Modifier.border(3.dp, accent, RoundedCornerShape(10.dp))
            else Modifier
        )
}
