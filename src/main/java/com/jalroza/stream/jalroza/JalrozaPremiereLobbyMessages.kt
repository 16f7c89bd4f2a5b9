package com.jalroza.stream.jalroza

import android.content.Context
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/** The shared hall chat: load the last 30 room messages, oldest first. */
internal suspend fun lobbyMessages(
    code: String,
    seen: HashSet<Int>,
    container: LinearLayout,
    context: Context,
    scroll: ScrollView,
) {
    try {
        val res = JalrozaRooms.messages(code)
        // The list may arrive under "messages" or "data"; with neither, the chat stays empty.
        val arr = res.json?.optJSONArray("messages") ?: res.json?.optJSONArray("data") ?: return
        val items = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            items.add(arr.optJSONObject(i) ?: continue)
        }
        // Sorting by id ascending puts the oldest first, and messages without an id sort first as
        // 0.
        items.sortBy { it.optInt("id", 0) }
        // Only the 30 highest ids are kept.
        for (msg in items.takeLast(30)) JalrozaPremiere.lobbyAddMsg(seen, container, context, scroll, msg)
    } catch (e: Exception) {
        // Chat history is optional; failures are ignored.
    }
}
