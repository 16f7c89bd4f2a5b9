/*
 * Joins a premiere room off the main thread and stops with a toast if the reply is null or has no
 * room code. Otherwise it caches the premiere, wires the watch-session callbacks, starts the
 * session, joins realtime channels and starts pinging. The lobby opens only when no content is
 * named.
 */
package com.jalroza.stream.jalroza

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Join the premiere room, then open the lobby while no content is playing yet. */
internal suspend fun enterPremiere(activity: FragmentActivity) {
    val res = withContext(Dispatchers.IO) {
        JalrozaPremiere.premiereEnterRequest()
    }
    // A null reply gives an empty code, so the next check treats it as a failure.
    val code = res?.optString("code").orEmpty()
    if (res == null || code.isBlank()) {
        JalrozaPremiere.toast(
            activity,
            res?.optString("message")?.takeIf { it.isNotBlank() }
                ?: "Could not join the premiere.",
        )
        return
    }
    res.optJSONObject("premiere")?.let { JalrozaPremiere.remember(it) }
    val myId = res.optJSONObject("me")?.optInt("user_id", 0) ?: 0

    // Leaves the premiere when the session is on another room code.
    if (JalrozaPremiere.inPremiere && JalrozaWatchSession.code != code) JalrozaPremiere.leave()
    JalrozaWatchLaunch.setActivity(activity)
    JalrozaWatchSession.onOpenContent = { contentId ->
        if (JalrozaPremiere.inPremiere) {
            JalrozaWatchLaunch.openContent(contentId, JalrozaPremiere.title)
        } else {
            JalrozaWatchLaunch.openContent(contentId)
        }
    }
    JalrozaWatchSession.onEnded = { contentId -> JalrozaPremiere.onEnd(contentId) }
    JalrozaWatchSession.start(code, false, myId, res)
    JalrozaReverb.join(JalrozaRooms.roomChannel(code))
    // A missing "me" or "user_id" gives 0, so no user channel is joined.
    if (myId > 0) JalrozaReverb.join(JalrozaRooms.userChannel(myId))
    JalrozaPremiere.startPing()

    // This check is needed because optString returns the text "null" for a JSON null.
    val contentId = if (res.isNull("content_id")) "" else res.optString("content_id")
    when {
        // Nothing playing yet: show the lobby.
        contentId.isBlank() -> JalrozaPremiere.lobby(activity, res)
    }
}
