package com.jalroza.stream.jalroza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Send the reaction without blocking the UI thread.
internal suspend fun reactInBackground(mid: Int, keys: Array<String>, w: Int) {
    // Runs on the IO dispatcher; nothing is returned to the caller.
    withContext(Dispatchers.IO) { postReaction(mid, keys, w) }
}
