package com.jalroza.stream.jalroza

import androidx.compose.runtime.MutableState

internal suspend fun applySharing(on: Boolean, share: MutableState<Boolean>) {
    JalrozaWatching.setSharing(on)
    // Reads JalrozaWatching.sharing back after the call instead of trusting on.
    share.value = JalrozaWatching.sharing
}
