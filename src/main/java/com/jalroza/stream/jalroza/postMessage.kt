package com.jalroza.stream.jalroza

import java.util.HashMap

import org.json.JSONObject

// POST a message into the room.
internal suspend fun postMessage(panel: JalrozaLiveChat.LivePanel, body: HashMap<String, Any>): JSONObject? {
    // An upcast to the Map type the post takes; no copy is made.
    @Suppress("UNCHECKED_CAST")
    val b = body as Map<String, Any>
    return JalrozaApi.post("/chat/rooms/live-${panel.eid}/messages", b)
}
