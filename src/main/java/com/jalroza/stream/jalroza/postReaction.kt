package com.jalroza.stream.jalroza

// POST a reaction; the key is sent as-is.
internal suspend fun postReaction(mid: Int, keys: Array<String>, w: Int) {
    // w must be a valid index into keys, or this throws before sending.
    JalrozaApi.post("/chat/messages/$mid/reactions", mapOf("reaction" to keys[w]))
}
