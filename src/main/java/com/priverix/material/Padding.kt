/*
 * Supplies one shared set of padding sizes (4, 8 and 16 dp) as MaterialTheme.padding; every read
 * returns the same Padding instance.
 */
package com.priverix.material

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class Padding(val extraSmall: Dp = 4.dp, val small: Dp = 8.dp, val medium: Dp = 16.dp)

private val padding = Padding()

val MaterialTheme.padding: Padding
    @Composable
    @ReadOnlyComposable
    get() = com.priverix.material.padding
