/*
 * Requests a surprise pick excluding the fragment's surpriseId; seed 7 with i=2 sends seed 9.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

suspend fun requestSurprise(fragment: JalrozaBrowseFragment, i: Int): JSONObject? =
    JalrozaApi.get("/browse/surprise", mapOf("seed" to "${fragment.seed+i}", "exclude" to "${fragment.surpriseId}"))
