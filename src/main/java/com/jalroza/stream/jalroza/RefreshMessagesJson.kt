package com.jalroza.stream.jalroza

import org.json.JSONObject

/** Fetches lounge messages with the given query parameters. */
internal suspend fun refreshMessagesJson(params: Map<String, String>): JSONObject? =
    JalrozaApi.get("/chat/rooms/lounge/messages", params)
