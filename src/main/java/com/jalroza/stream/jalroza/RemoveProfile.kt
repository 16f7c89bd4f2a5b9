package com.jalroza.stream.jalroza

import android.widget.TextView

import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.utils.DataStoreHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeProfile(
    u: JalrozaProfiles.Ui, p: JalrozaProfiles.Seat,
    msg: TextView
) {
    val res =
        withContext(Dispatchers.IO) { deleteProfileRequest(p) }
    // Cleared on every outcome, so a failed delete does not leave the UI locked.
    u.busy = false
    // A null response, or a missing or false "ok", counts as failure.
    if (res?.optBoolean("ok", false) != true) {
        msg.setTextColor(JalrozaProfiles.bad)
        msg.text = JalrozaProfiles.err(res)
        return
    }
    // Drop the removed seat's stored keys and clear the selection
    // if it pointed at that seat.
    try {
        // A key cleanup failure must not stop the selection reset.
        CloudStreamApp.removeKeys(JalrozaProfiles.keyOf(p).toString())
    } catch (e: Exception) {
    }
    if (DataStoreHelper.selectedKeyIndex == JalrozaProfiles.keyOf(p))
        DataStoreHelper.selectedKeyIndex = 0
    // Quiet refresh, then redraw the list in place.
    JalrozaProfiles.refresh()
    JalrozaProfiles.toast(u, "Seat removed")
    JalrozaProfiles.hostList(u)
}
