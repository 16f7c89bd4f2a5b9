/*
 * Posts a forgot-password request on the IO dispatcher and shows the reply as muted hint text.
 */
package com.jalroza.stream.jalroza

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Suspend body of the accountScreen forgot-password coroutine. */
internal suspend fun requestPasswordReset(
    `fragment`: JalrozaOnboardingFragment,
    `hint`: TextView,
    `email`: String,
) {
        val res = withContext(Dispatchers.IO) { JalrozaApi.post("/auth/forgot-password", mapOf("email" to email)) }
        if (!fragment.isAdded) return
        hint.setTextColor(MUTE)
        // A null response shows "Network error". A reply without a message falls back to the
        // generic notice.
        hint.text = res?.optString("message", "If that email exists, a reset link was sent") ?: "Network error"
    
}
