/*
 * Requests lounge messages with limit fixed at 100 and no other parameters.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun resyncMessagesJson(): JSONObject? =
    JalrozaApi.get("/chat/rooms/lounge/messages", mapOf("limit" to "100"))
