/*
 * Posts an empty join request and returns the nullable JSON reply.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

internal suspend fun postJoin(): JSONObject? = JalrozaApi.post("/premiere/join", emptyMap())
