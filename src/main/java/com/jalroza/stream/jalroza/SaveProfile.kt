/*
 * Saves a seat on the IO dispatcher and clears busy before reporting: failure writes the error
 * into msg, while success refreshes state, toasts and redraws the host list.
 */
package com.jalroza.stream.jalroza

import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveProfile(
    u: JalrozaProfiles.Ui, p: JalrozaProfiles.Seat?,
    pn: String?, msg: TextView, body: HashMap<String, Any?>
) {
    val res =
        withContext(Dispatchers.IO) { saveProfileRequest(p, body) }
    u.busy = false
    // A reply counts as saved only if it has a profile field, so a null reply fails too.
    if (res?.has("profile") != true) {
        msg.setTextColor(JalrozaProfiles.bad)
        msg.text = JalrozaProfiles.err(res)
        return
    }
    // Saved the owner seat with a PIN: carry it forward as the
    // session pin.
    if (p?.owner == true && pn != null) {
        JalrozaProfiles.hostPin = pn
        JalrozaProfiles.hostAt =
            if (pn.isEmpty()) 0L else System.currentTimeMillis()
    }
    JalrozaProfiles.refresh()
    JalrozaProfiles.toast(u, "Saved")
    JalrozaProfiles.hostList(u)
}
