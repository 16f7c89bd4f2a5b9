/*
 * Fetches one user's profile by id as JSON, or null.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun openProfileFetch(uid: Int): JSONObject? =
    JalrozaApi.get("/profile/$uid")
