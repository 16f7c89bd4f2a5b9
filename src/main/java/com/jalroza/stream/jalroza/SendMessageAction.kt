/*
 * Builds a lounge message body and posts it off the main thread. On failure it shows an error; on
 * success it clears the composer, refreshes the list and scrolls to the end.
 */
package com.jalroza.stream.jalroza

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoungeFragment.sendMessage(text: String, clientKey: String, replyId: Int?) {
    val body = HashMap<String, Any>()
    body["body"] = text; body["client_key"] = clientKey
    replyId?.let { body["reply_to_id"] = it }
    // Only the first five mention ids are sent.
    if (mentionIds.isNotEmpty()) body["mentions"] = mentionIds.take(5)
    val res = withContext(Dispatchers.IO) { sendMessageJson(body) }
    sending = false
    // Stops here if the fragment lost its view while the request ran.
    if (!isAdded || view == null) return
    val msg = res?.optJSONObject("message") ?: run {
        if (res == null) toast("Could not send. Check your connection.")
        else {
            // For example, retry_after 30 sets cooldownEnd 30000 ms ahead.
            val retry = findInt(res, "retry_after"); if (retry > 0) cooldownEnd = System.currentTimeMillis() + retry * 1000L
            toast(errorText(res) ?: "Could not send.")
        }
        updateSend(); return
    }
    input.setText("")
    mentionIds.clear()
    setReply(null)
    msg.optJSONObject("user")?.optInt("id", 0)?.let { uid ->
        if (uid > 0 && uid != myUid) { myUid = uid; prefs().edit().putInt("uid", uid).apply() }
    }
    // A positive slowSec starts a cooldown of that many seconds after each successful send.
    if (slowSec > 0) cooldownEnd = System.currentTimeMillis() + slowSec * 1000L
    refresh(); rebuild(); adapter.notifyDataSetChanged()
    if (rows.isNotEmpty()) list.scrollToPosition(rows.size - 1)
    updateSend()
}
