/*
 * Posts a body map to any given path, returning the JSON reply or null.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun loungeActJson(path: String, body: HashMap<String, Any>): JSONObject? =
    JalrozaApi.post(path, body)
