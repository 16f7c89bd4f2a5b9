package com.jalroza.stream.jalroza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the entered PIN against the profile's unlock endpoint, then runs the
 *  deferred action or shows the failure state on the dialog. */
suspend fun verifyPin(u: JalrozaProfiles.Ui, p: JalrozaProfiles.Seat, code: String) {
    val res = withContext(Dispatchers.IO) { JalrozaApi.post("/profiles/${p.id}/unlock", mapOf("pin" to code)) }
    // Cleared before branching so it resets on success and failure alike.
    u.busy = false
    // A null response or a missing "ok" field both count as failure, so only an explicit true
    // unlocks.
    if (res?.optBoolean("ok", false) == true) {
        if (p.owner) { // remember the owner's PIN and when it was verified
            JalrozaProfiles.hostPin = code
            JalrozaProfiles.hostAt = System.currentTimeMillis()
        }
        u.pinThen?.invoke()
    } else {
        u.digits = ""
        u.lights.forEach {
            it.text = ""
            it.background = JalrozaProfiles.box(u.a, 0, 9, JalrozaProfiles.red)
        }
        u.hint?.setTextColor(JalrozaProfiles.bad)
        // a null response means the request itself failed
        u.hint?.text = if (res == null) "NO INTERNET. TRY AGAIN" else "WRONG PIN. TRY AGAIN"
    }
}
