package com.jalroza.stream.jalroza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend body of the helloScreen coroutine that posts the first lounge message. */
internal suspend fun sendHelloMessage(
    `fragment`: JalrozaOnboardingFragment,
    `body`: String,
    `key`: String,
) {
                // Any failure is swallowed, so onboarding moves to screen 6 whether or not the
                // post succeeded.
                try {
                    withContext(Dispatchers.IO) {
                        JalrozaApi.post("/chat/rooms/lounge/messages", mapOf("body" to body, "client_key" to key))
                    }
                } catch (e: Exception) {}
                if (fragment.isAdded) fragment.go(6)
            
}
