/*
 * Requests the /browse home payload, keyed only by the fragment's current seed.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

suspend fun requestHome(fragment: JalrozaBrowseFragment): JSONObject? =
    JalrozaApi.get("/browse", mapOf("seed" to "${fragment.seed}"))
