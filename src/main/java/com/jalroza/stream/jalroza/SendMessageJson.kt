/*
 * Posts a message body map to the lounge messages path.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun sendMessageJson(body: HashMap<String, Any>): JSONObject? =
    JalrozaApi.post("/chat/rooms/lounge/messages", body)
