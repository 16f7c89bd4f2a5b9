/*
 * Posts a chat body to a live room, yielding null on any exception.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun sendChatPost(id: String, body: HashMap<String, Any>): JSONObject? =
    try {
        JalrozaApi.post("/chat/rooms/live-$id/messages", body)
    } catch (_: Exception) {
        null
    }
