/*
 * Joins a room by code and enters it at once, or, when the join answers 202, polls until the host
 * admits, declines or removes the caller.
 */
package com.jalroza.stream.jalroza

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun WatchTogetherDialog.doJoin(scope: CoroutineScope, c: String) {
    val jr = JalrozaRooms.join(c)
    if (!jr.ok) { homeStatus.text = jr.error; return }
    // A response other than 202 means no approval is pending, so the room is entered only if its
    // details include "me".
    if (jr.http != 202) {
        val d = JalrozaRooms.show(c)
        if (d.ok && d.json?.has("me") == true) enterRoom(d.json) else homeStatus.text = d.error
        return
    }
    homeStatus.text = "Waiting for the host to approve..."
    // Poll the room every 2 seconds, at most 150 times, until the host decides.
    var tries = 0
    while (scope.isActive && tries < 150) {
        delay(2000)
        val d = JalrozaRooms.show(c)
        if (d.http == 410) { homeStatus.text = "Room closed"; return }
        if (d.json?.has("me") == true) { enterRoom(d.json); return }
        when (d.json?.optString("my_status")) {
            "denied" -> { homeStatus.text = "The host declined your request"; return }
            "kicked" -> { homeStatus.text = "You were removed from this room"; return }
            "left" -> { homeStatus.text = "Request cancelled"; return }
        }
        tries++
    }
    // This is reached after 150 polls of 2 seconds each (about five minutes) with no decision.
    homeStatus.text = "Request timed out"
}
