package com.jalroza.stream.jalroza

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parallel home-page fetch: /catalog/home and the watching-now list are
 * requested concurrently. A failing watching-now call yields an empty array.
 */
suspend fun CoroutineScope.loadMainPage(): Pair<JSONObject?, JSONArray> {
    val catalogDef = async { JalrozaApi.get("/catalog/home", emptyMap()) }
    val watching = async {
        // Only watching-now is guarded; a failing catalog request still throws from its await().
        try { JalrozaApi.watchingNow() } catch (_: Exception) { JSONArray() }
    }
    return catalogDef.await() to watching.await()
}
