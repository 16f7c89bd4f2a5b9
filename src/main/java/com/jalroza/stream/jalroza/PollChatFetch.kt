/*
 * Fetches live-room chat messages via JalrozaApi.get, returning null whenever the request throws.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun pollChatFetch(id: String, params: Map<String, String>): JSONObject? =
    try {
        JalrozaApi.get("/chat/rooms/live-$id/messages", params)
    } catch (_: Exception) {
        null
    }
