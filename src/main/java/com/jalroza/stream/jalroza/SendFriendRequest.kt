/*
 * Posts a friend request for the given user id and shows a toast for success, the server's own
 * message, or no response. It re-enables the button afterwards whatever the outcome.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import org.json.JSONObject

internal suspend fun sendFriendRequest(uid: Int, context: Context, button: TextView) {
    val res: JSONObject? = JalrozaApi.post("/friends/$uid", emptyMap())
    val ok = res?.optBoolean("ok", false) == true
    val msg = when {
        ok -> "Request sent"
        // An empty server message falls back to a generic failure text.
        res != null -> res.optString("message").ifEmpty { "Could not send the request" }
        else -> "Could not reach the server"
    }
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    button.isEnabled = true
}
