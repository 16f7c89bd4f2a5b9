/*
 * Posts a chat message off the main thread, then adds the returned message or shows a toast.
 */
package com.jalroza.stream.jalroza

import android.widget.Toast
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun JalrozaRemoteActivity.sendChatJob(text: String, id: String) {
        val d = HashMap<String, Any>()
        d["body"] = text
        // Each send gets a fresh random client_key.
        d["client_key"] = UUID.randomUUID().toString()
        val resp = withContext(Dispatchers.IO) {
            sendChatPost(id, d)
        }
        // If the reply has no message object, the toast shows its message text, or "Message not
        // sent" when that text is blank or missing.
        val msg = resp?.optJSONObject("message")
        if (msg != null) addChat(msg)
        else Toast.makeText(this, resp?.optString("message")?.ifBlank { "Message not sent" } ?: "Message not sent", Toast.LENGTH_SHORT).show()
    }
