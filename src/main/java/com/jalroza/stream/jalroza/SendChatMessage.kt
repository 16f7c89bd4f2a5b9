/*
 * Sends chat content to the target, then either clears the input and shows the returned message or
 * toasts a wait time or error.
 */
package com.jalroza.stream.jalroza

internal suspend fun WatchTogetherDialog.sendChatMessage(content: String, target: String) {
    val res = JalrozaRooms.send(target, content)
    if (res.ok) {
        chatInput.setText("")
        res.json?.let { addChatJson(it) } // show the sent message right away
    } else {
        // A missing JSON body or retry_after key yields 0, which falls back to the plain error.
        val wait = res.json?.optInt("retry_after", 0) ?: 0
        toast(if (wait > 0) "Slow down, wait ${wait}s" else res.error)
    }
}
