package com.jalroza.stream.jalroza

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The Watch Together session this device is in: the room, what it plays, and the player it opens. */
object JalrozaWatchSession : JalrozaReverb.Listener {
    /** True while a room session drives playback. */
    @Volatile var active = false
        private set
    var code = ""
        private set
    var contentId = ""
        private set
    var isHost = false
        private set
    var myId = 0
        private set

    /** Opens the room's content; without it the content opens in the player. */
    var onOpenContent: ((String) -> Unit)? = null
    /** Called once when the room ends while content was set. */
    var onEnded: ((String) -> Unit)? = null

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var syncJob: Job? = null

    /** Player link data for a session content id: "c" for a movie, "c:e" for an episode. */
    fun playerData(cid: String): String = JSONObject().put("c", cid.substringBefore(":"))
        .apply { if (cid.contains(":")) put("e", cid.substringAfter(":")) }.toString()

    fun start(code: String, isHost: Boolean, myId: Int, payload: JSONObject) {
        this.code = code; this.isHost = isHost; this.myId = myId
        contentId = ""
        active = true
        JalrozaReverb.addListener(this)
        applyState(payload.optJSONObject("playback") ?: payload)
        // The floor under the realtime channel: the room state every 4 s.
        syncJob?.cancel()
        syncJob = scope.launch {
            while (isActive && active) {
                delay(4000)
                val c = this@JalrozaWatchSession.code
                val st = JalrozaRooms.state(c)
                if (c != this@JalrozaWatchSession.code) continue
                val j = st.json
                if (st.ok && j != null) applyState(j) else if (st.http == 403 || st.http == 404) end()
            }
        }
    }

    fun stop() {
        active = false
        syncJob?.cancel()
        JalrozaReverb.removeListener(this)
        code = ""; contentId = ""; isHost = false; myId = 0
        onOpenContent = null; onEnded = null
    }

    /** The host chose what the room watches: everyone else's session opens it. */
    fun hostPick(cid: String) {
        if (!active || !isHost) return
        contentId = cid
        val c = code
        scope.launch { JalrozaRooms.playback(c, "play", 0L, cid) }
    }

    /** A room state or playback event: opens newly set content, ends with the room. */
    fun applyState(json: JSONObject) {
        if (!active) return
        if (json.optString("status") == "closed") { end(); return }
        val cid = if (json.isNull("content_id")) "" else json.optString("content_id")
        if (cid.isBlank() || cid == contentId) return
        contentId = cid
        val open = onOpenContent
        if (open != null) open(cid) else JalrozaWatchLaunch.openContent(cid)
    }

    private fun end() {
        val cid = contentId
        val ended = onEnded
        stop()
        if (cid.isNotBlank()) ended?.invoke(cid)
    }

    override fun onEvent(channel: String, event: String, data: JSONObject) {
        if (!active || channel != JalrozaRooms.roomChannel(code)) return
        when (event) {
            "playback" -> applyState(data)
            "closed" -> end()
        }
    }

    override fun onConnected() {}
    override fun onDisconnected() {}
    override fun onError(message: String) {}
}
