package com.jalroza.stream.jalroza

// POST the typing ping.
internal suspend fun postTyping(panel: JalrozaLiveChat.LivePanel) {
    // Empty body: the room path alone carries the typing signal.
    JalrozaApi.post("/chat/rooms/live-${panel.eid}/typing", emptyMap<String, Any>())
}
