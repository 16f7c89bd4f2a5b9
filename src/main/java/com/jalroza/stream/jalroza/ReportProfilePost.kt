/*
 * Posts a report on a user, sending k as its reason.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun reportProfilePost(uid: Int, k: String): JSONObject? =
    JalrozaApi.post("/profile/$uid/report", mapOf("reason" to k))
