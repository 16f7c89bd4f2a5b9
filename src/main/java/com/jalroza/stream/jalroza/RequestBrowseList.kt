package com.jalroza.stream.jalroza

import org.json.JSONObject

/**
 * Params go to JalrozaApi.get unchanged, so the caller builds the whole query.
 */
suspend fun requestBrowseList(params: Map<String, String>): JSONObject? =
    JalrozaApi.get("/browse/list", params)
