package com.jalroza.stream.jalroza

import java.util.HashMap

import org.json.JSONObject

// POST a message into the room.
internal suspend fun postMessage(panel: JalrozaLiveChat.LivePanel, body: HashMap<String, Any>): JSONObject? {
    return JalrozaApi.post("/chat/rooms/live-${panel.eid}/messages", body)
}
