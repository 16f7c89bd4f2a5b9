/*
 * Wraps a REST service for shared rooms: each public method builds a path, normalizing room codes
 * where they appear, and hands off to call. call runs a blocking OkHttp request on the IO
 * dispatcher with the bearer token from JalrozaApi.token. It returns a RoomRes holding the HTTP
 * status and the parsed JSON body. Failures are folded into that result rather than thrown.
 */
package com.jalroza.stream.jalroza

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object JalrozaRooms {
    private const val BASE = "https://control.loungeapp.example/lounge"
    private val JSON_TYPE = "application/json".toMediaType()
    /**
     * A single client is shared by every request, so its connection pool is reused across calls.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Broadcast channel names for a room and for a user.
    fun roomChannel(code: String): String = "lounge.room.${code.uppercase()}"
    fun userChannel(userId: Int): String = "lounge.user.$userId"

    /**
     * Trims and uppercases the code, so " ab12 " becomes "AB12" and any casing reaches the same
     * path.
     */
    private fun normalizeCode(code: String): String = code.trim().uppercase()

    /**
     * The RoomRes code is the HTTP status, or 0 when the request itself fails. Its json is null
     * when the body is empty or is not a JSON object.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): RoomRes =
        withContext(Dispatchers.IO) {
            try {
                val b = Request.Builder()
                    .url("$BASE$path")
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer ${JalrozaApi.token}")
                if (method == "GET") b.get()
                else {
                    // Every non-GET request carries a body, "{}" when none is given, because
                    // OkHttp rejects POST without a request body.
                    val payload = (body ?: JSONObject()).toString()
                    b.method(method, payload.toRequestBody(JSON_TYPE))
                }
                // use closes the response. A non-2xx status is not an exception, so it is still
                // returned with whatever body came back.
                client.newCall(b.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // A body that is not a JSON object, such as an array or HTML, yields null json
                    // but keeps the real status.
                    val json = try {
                        if (text.isNotBlank()) JSONObject(text) else null
                    } catch (_: Exception) {
                        null
                    }
                    RoomRes(resp.code, json)
                }
            } catch (_: Exception) {
                // Network errors, timeouts and URL errors all collapse to status 0 with no json.
                RoomRes(0, null)
            }
        }

    // ---- Rooms (/lounge/...) ----
    suspend fun create(title: String?, contentId: String?, contentTitle: String?, poster: String?): RoomRes {
        // Only non-blank fields are sent. With all four blank the body is just "{}".
        val b = JSONObject()
        if (!title.isNullOrBlank()) b.put("title", title)
        if (!contentId.isNullOrBlank()) b.put("content_id", contentId)
        if (!contentTitle.isNullOrBlank()) b.put("content_title", contentTitle)
        if (!poster.isNullOrBlank()) b.put("poster", poster)
        return call("POST", "/rooms", b)
    }

    suspend fun show(code: String): RoomRes = call("GET", "/rooms/${normalizeCode(code)}")
    suspend fun join(code: String): RoomRes = call("POST", "/rooms/${normalizeCode(code)}/join")
    suspend fun leave(code: String): RoomRes = call("POST", "/rooms/${normalizeCode(code)}/leave")
    suspend fun close(code: String): RoomRes = call("POST", "/rooms/${normalizeCode(code)}/close")
    suspend fun kick(code: String, userId: Int): RoomRes = call("POST", "/rooms/${normalizeCode(code)}/kick/$userId")
    suspend fun approve(code: String, userId: Int): RoomRes = call("POST", "/rooms/${normalizeCode(code)}/requests/$userId/approve")
    suspend fun deny(code: String, userId: Int): RoomRes = call("POST", "/rooms/${normalizeCode(code)}/requests/$userId/deny")
    suspend fun members(code: String): RoomRes = call("GET", "/rooms/${normalizeCode(code)}/members")

    suspend fun state(code: String): RoomRes = call("GET", "/rooms/${normalizeCode(code)}/state")
    suspend fun quality(): RoomRes = call("GET", "/quality")

    suspend fun messages(code: String, afterId: Int = 0): RoomRes =
        call("GET", "/rooms/${normalizeCode(code)}/messages" + if (afterId > 0) "?after_id=$afterId" else "")

    suspend fun send(code: String, text: String): RoomRes =
        call("POST", "/rooms/${normalizeCode(code)}/messages", JSONObject().put("body", text))

    suspend fun playback(code: String, action: String, positionMs: Long? = null, contentId: String? = null): RoomRes {
        val b = JSONObject().put("action", action)
        // Only null is skipped, so a position of 0 is still sent as position_ms 0.
        if (positionMs != null) b.put("position_ms", positionMs)
        if (!contentId.isNullOrBlank()) b.put("content_id", contentId)
        return call("POST", "/rooms/${normalizeCode(code)}/playback", b)
    }
}
