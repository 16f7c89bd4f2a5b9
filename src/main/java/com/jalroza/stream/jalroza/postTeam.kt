package com.jalroza.stream.jalroza

import org.json.JSONObject

// POST the chosen team side.
internal suspend fun postTeam(panel: JalrozaLiveChat.LivePanel, side: String): JSONObject? {
    // Returns the post's JSONObject as is; a null result passes straight through.
    return JalrozaApi.post("/chat/rooms/live-${panel.eid}/team", mapOf("side" to side))
}
