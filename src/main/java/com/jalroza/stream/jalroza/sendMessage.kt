package com.jalroza.stream.jalroza

import android.view.View

import java.util.HashMap
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Build the body and POST it off the UI thread, then add the returned message,
// clear the draft and reply, and start the local slow-mode cooldown when the
// room is slow.
internal suspend fun sendMessage(panel: JalrozaLiveChat.LivePanel, text: String) {
    val msgBody = HashMap<String, Any>()
    msgBody["body"] = text
    msgBody["client_key"] = UUID.randomUUID().toString()
    // A replyId of zero or less means no reply field is sent.
    if (panel.replyId > 0) {
        msgBody["reply_to_id"] = panel.replyId
    }
    val j = withContext(Dispatchers.IO) { postMessage(panel, msgBody) }
    // Reset on both success and failure, before the reply is checked.
    panel.sending = false   // back to the idle input
    val msg = j?.optJSONObject("message")
    if (msg != null) {
        panel.input.setText("")
        panel.replyId = 0; panel.input.hint = "Say something"
        panel.showBanner(null)
        // scroll to the bottom when the message was added
        if (panel.add(msg)) panel.scroll.post { panel.scroll.fullScroll(View.FOCUS_DOWN) }
        // For example, slowSec 5 ends the cooldown 5000 ms from now.
        if (panel.slowSec > 0) panel.cooldownEnd = System.currentTimeMillis() + panel.slowSec * 1000L
        panel.updateSend()
    } else {
        // A null reply means no response; otherwise show the server's message or a default.
        panel.showBanner(when {
            j == null -> "Could not send. Check your connection."
            else -> j.optString("message").ifEmpty { "Message not sent" }
        })
    }
}
