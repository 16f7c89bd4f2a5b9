/*
 * Shows a spinning progress indicator in the current Material theme's primary colour.
 */
package com.jalroza.stream

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun LoadingIndicator() {
    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
}
