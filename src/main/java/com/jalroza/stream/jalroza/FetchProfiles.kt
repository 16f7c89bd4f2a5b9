/*
 * Fetches the profile list with a GET; the reply may be null.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun fetchProfiles(): JSONObject? =
    JalrozaApi.get("/profiles")
