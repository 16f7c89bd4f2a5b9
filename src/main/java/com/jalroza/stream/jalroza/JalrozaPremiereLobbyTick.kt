package com.jalroza.stream.jalroza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The lobby tick: ping the hall and pick the head count up; on live, pull the room state. */
internal suspend fun lobbyTick(code: String) {
    val res = withContext(Dispatchers.IO) { JalrozaApi.post("/premiere/ping", emptyMap()) }
    // The head count changes only when the reply carries in_hall; otherwise the last value stays.
    if (res != null && res.has("in_hall")) JalrozaPremiere.inHall = res.optInt("in_hall", JalrozaPremiere.inHall)
    // Room state is pulled only while nothing plays, so a running playback is never overwritten.
    if (res?.optString("stage") == "live" && JalrozaWatchSession.contentId.isBlank()) {
        // Live with nothing playing yet: apply the room state.
        try {
            val joined = JalrozaRooms.state(code)
            val json = joined.json
            if (joined.ok && json != null) JalrozaWatchSession.applyState(json)
        } catch (e: Exception) {
        }
    }
}
