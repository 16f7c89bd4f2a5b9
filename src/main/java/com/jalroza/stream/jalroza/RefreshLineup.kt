package com.jalroza.stream.jalroza

import android.app.Dialog

// Refreshes state and redraws the lineup if it is still on screen.
internal suspend fun refreshLineup(
    d: Dialog, u: JalrozaProfiles.Ui
) {
    val st = try {
        JalrozaProfiles.refresh()
    } catch (e: Exception) {
        null
    }
    // Redraw only after a non-null refresh while the lineup is still showing.
    if (st != null && d.isShowing && u.screen == "lineup")
        JalrozaProfiles.lineup(u)
}
