/*
 * Sends a host playback action and applies the returned state. A seek is clamped at zero, so
 * position 5000 with delta -8000 seeks to 0.
 */
package com.jalroza.stream.jalroza

internal suspend fun WatchTogetherDialog.hostAct(action: String, c: String, delta: Long) {
    val r = if (action == "seek") JalrozaRooms.playback(c, "seek", maxOf(0L, curPos() + delta))
    else JalrozaRooms.playback(c, action)
    val j = r.json
    if (r.ok && j != null) applyPlayback(j) else toast(r.error)
}
