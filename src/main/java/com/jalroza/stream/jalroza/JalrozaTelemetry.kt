package com.jalroza.stream.jalroza

import android.content.Context
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.TvType
import com.jalroza.stream.ui.result.ResultEpisode
import com.jalroza.stream.utils.Coroutines
import java.util.UUID
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Device and playback heartbeats sent to the Jalroza API.
 *
 *  - DEVICE heartbeat ([startDeviceLoop]): a beat every 60 seconds while the app is open
 *    and a device id is stored.
 *
 *  - PLAYBACK heartbeat ([playbackTick]): opens a session for the Jalroza stream being played
 *    and refreshes it while it plays; [playbackEnd] closes it.
 */
object JalrozaTelemetry {
    @Volatile private var loopStarted = false

    // Active playback session (one at a time).
    @Volatile private var sessionKey: String? = null
    @Volatile private var contentKey: String? = null
    @Volatile private var lastBeat: Long = 0

    // Minimum interval between playback heartbeats.
    private const val BEAT_MS = 30_000L

    /** Device presence heartbeat — call once at app start. Idempotent. */
    fun startDeviceLoop(ctx: Context) {
        if (loopStarted) return
        loopStarted = true
        JalrozaPush.ensureChannels(ctx.applicationContext)
        val app = ctx.applicationContext
        Coroutines.ioSafe {
            while (true) {
                try {
                    if (JalrozaApi.token.isNotBlank()) {
                        val did = CloudStreamApp.getKey<String>("jalroza_device_id") ?: ""
                        if (did.isNotBlank()) {
                            JalrozaPush.sync(app!!)
                            val appVer = try {
                                @Suppress("DEPRECATION")
                                app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
                            } catch (_: Exception) { "" }
                            val r = JalrozaApi.post("/device/heartbeat", mapOf("device_id" to did, "app_version" to appVer))
                            // The server no longer knows this device: register it again.
                            if (r?.toString()?.contains("device_not_registered") == true) JalrozaApi.registerDevice(app)
                        }
                    }
                } catch (_: Exception) {}
                // Waits after every pass, including failed ones. The catch above keeps the loop
                // running.
                delay(60_000)
            }
        }
    }

    /**
     * Drive the playback heartbeat from the player's position loop.
     * Starts a session on first call, refreshes it every ~30 s, and ends the
     * previous one if the content changed. No-op for non-Jalroza streams.
     */
    fun playbackTick(ep: ResultEpisode?) {
        ep ?: return
        if (JalrozaApi.token.isBlank() || ep.apiName != "Jalroza") return
        val data = try { JSONObject(ep.data) } catch (_: Exception) { null } ?: return
        val content = data.optString("c").takeIf { it.isNotBlank() } ?: return
        // A JSON null "e" is read as "" because optString would return the text "null". A movie
        // such as content "abc" is keyed "abc:", and episode 3 is keyed "abc:3".
        val episode = if (data.isNull("e")) "" else data.optString("e")
        val keyed = "$content:$episode"

        val now = System.currentTimeMillis()
        // Read once so the check and endKey use the same value even if another call changes
        // sessionKey.
        val sk = sessionKey
        // A new session starts on first play and whenever the content or episode changes. The old
        // session is ended before the new id replaces it.
        if (sk == null || contentKey != keyed) {
            // New content (or first play) — close out any old session, open a fresh id.
            if (sk != null) endKey(sk)
            val newSk = UUID.randomUUID().toString()
            sessionKey = newSk
            contentKey = keyed
            // The start sends its own heartbeat, so the 30 s wait counts from now.
            lastBeat = now
            val isMovie = ep.tvType == TvType.Movie
            val body = mapOf(
                "session_key" to newSk,
                "content_key" to keyed,
                "content_title" to ep.headerName,
                "content_type" to if (isMovie) "movie" else "series",
                "provider" to "jalroza"
            )
            Coroutines.ioSafe {
                JalrozaApi.post("/playback/start", body)
                // First heartbeat of the new session.
                JalrozaHdAllowance.onBeat(JalrozaApi.post("/playback/heartbeat", mapOf("session_key" to newSk)), first = true)
            }
        } else if (now - lastBeat >= BEAT_MS) {
            // Set before the async post so ticks during the request don't send duplicates. A
            // failed post still waits a full interval.
            lastBeat = now
            val cur = sessionKey
            if (cur != null) Coroutines.ioSafe {
                JalrozaHdAllowance.onBeat(JalrozaApi.post("/playback/heartbeat", mapOf("session_key" to cur)), first = false)
            }
        }
    }

    /** Close the playback session. */
    fun playbackEnd() {
        val sk = sessionKey ?: return
        // Cleared first, so the next tick opens a fresh session instead of refreshing the closed
        // one.
        sessionKey = null
        contentKey = null
        endKey(sk)
    }

    private fun endKey(sk: String) {
        Coroutines.ioSafe { JalrozaApi.post("/playback/end", mapOf("session_key" to sk)) }
    }
}
