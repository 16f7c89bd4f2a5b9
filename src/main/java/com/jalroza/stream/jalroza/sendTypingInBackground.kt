package com.jalroza.stream.jalroza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Ping the typing state in the background.
internal suspend fun sendTypingInBackground(panel: JalrozaLiveChat.LivePanel) {
    // Runs the network call on the IO dispatcher, off the UI thread.
    withContext(Dispatchers.IO) { postTyping(panel) }
}
