/*
 * Turns a room request's HTTP status and optional JSON body into a success flag and a user-facing
 * error message.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

/** A room-endpoint result. [http]==0 means no connection. */
class RoomRes(val http: Int, val json: JSONObject?) {
    val ok get() = http in 200..299
    /**
     * A non-blank server "message" wins; otherwise status 0 means no connection and known codes
     * map to fixed text, e.g. 500 gives "Something went wrong (500)".
     */
    val error get() = json?.optString("message").takeUnless { it.isNullOrBlank() }
        ?: if (http == 0) "No connection" else when (http) {
            401 -> "Please log in"; 403 -> "Not allowed"; 404 -> "Room not found"
            409 -> "Room is full"; 410 -> "Room closed"; else -> "Something went wrong ($http)"
        }
}
