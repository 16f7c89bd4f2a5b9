/*
 * Requests /browse/collections, passing the caller's params through unchanged.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

suspend fun requestAllCollections(params: Map<String, String>): JSONObject? =
    JalrozaApi.get("/browse/collections", params)
