package com.jalroza.stream4.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Whether focused controls draw an outline: on for the TV layout, where focus moves by D-pad. */
val LocalFocusOutlineDefault = staticCompositionLocalOf { false }

/** An outline in the primary colour while this element holds focus. */
fun Modifier.focusOutline(enabled: Boolean? = null, shape: Shape = RoundedCornerShape(12.dp)): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val show = (enabled ?: LocalFocusOutlineDefault.current) && focused
    onFocusChanged { focused = it.hasFocus }
        .border(2.dp, if (show) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
}

fun Modifier.circle(): Modifier = clip(CircleShape)
