package com.jalroza.stream.jalroza

import android.content.Context
import android.widget.Toast
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.TvType
import com.jalroza.stream.ui.result.ResultEpisode
import com.jalroza.stream.utils.Coroutines.ioSafe
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * "What your friends are watching". One object owns the whole feature: the
 * per-user sharing toggle, the ~30s heartbeat while a Jalroza title plays, the
 * stop call, the "Joining X at m:ss" handoff, and the app-presence ping.
 */
object JalrozaWatching {

    /** folder → poster URL, used when the episode itself carries no poster. */
    val posters = ConcurrentHashMap<String, String>()

    @Volatile
    private var active = false

    @Volatile
    private var lastBeat = 0L

    // ── join handoff ──────────────────────────────────────────────────────

    /** One friend's position. ep is "S1 · E3" for series, "" for a movie. */
    class Join(val id: String, val ep: String, val posMs: Long, val who: String, val at: Long)

    /** The pending join, consumed by takeJoin when the matching episode loads. */
    @Volatile
    var join: Join? = null

    /**
     * Read-once: the resume position to join at, or null when the pending join
     * is not for this episode/movie, is stale (>30 min), or the friend is less
     * than 5s in. Compared by id for movies, id+episode-label for series.
     */
    fun takeJoin(e: ResultEpisode?, ctx: Context?): Long? {
        val j = join ?: return null
        // 1_800_000 ms is 30 minutes.
        if (e == null || System.currentTimeMillis() - j.at > 1_800_000L) return null
        val d = try {
            JSONObject(e.data)
        } catch (_: Exception) {
            return null
        }
        if (d.optString("c") != j.id) return null
        // Season null is read as 1, matching the "S1 · E3" label that beat sends as episode_label;
        // movies carry a blank ep, so only the folder id is compared.
        if (j.ep.isNotBlank() && j.ep != "S${e.season ?: 1} · E${e.episode}") return null
        // Only a matching join is consumed: a mismatched or stale one stays pending until
        // replaced. A match under 5s is dropped here too, so it cannot fire later.
        join = null
        // too early in the title to be worth joining
        if (j.posMs < 5_000L) return null
        // time passes between capture and resume — join where they are now
        val pos = j.posMs + (System.currentTimeMillis() - j.at)
        // Example: captured at 90_000 ms, resumed 35s later → pos 125_000 → s = 125 → toast
        // "2:05".
        ctx?.let {
            val s = pos / 1000
            Toast.makeText(it, "Joining ${j.who} at ${s / 60}:${"%02d".format(Locale.US, s % 60)}", Toast.LENGTH_SHORT).show()
        }
        return pos
    }

    // ── sharing toggle ────────────────────────────────────────────────────

    var sharing: Boolean
        get() = CloudStreamApp.getKey<String>("jalroza_share_watching") == "1"
        set(value) {
            CloudStreamApp.setKey("jalroza_share_watching", if (value) "1" else "0")
        }

    /** Pull the server's value of the toggle — failures change nothing. */
    suspend fun syncSharing() {
        if (JalrozaApi.token.isBlank()) return
        val res = JalrozaApi.get("/watching/now") ?: return
        // The local toggle is overwritten only when the response carries the key.
        if (res.has("sharing")) sharing = res.optBoolean("sharing", false)
    }

    /** Flip the opt-in server-side too; turning it off also resets the heartbeat state. */
    suspend fun setSharing(on: Boolean) {
        val res = JalrozaApi.post("/watching/optin", mapOf("sharing" to on)) ?: return
        // Falls back to the requested value when the response omits the field.
        sharing = res.optBoolean("sharing", on)
        if (!on) {
            // Cleared so a later stop() posts nothing, and re-enabling beats on the next call
            // instead of waiting out 30s.
            active = false
            lastBeat = 0L
        }
    }

    // ── heartbeat ─────────────────────────────────────────────────────────

    /**
     * Live-TV context (a channel has no ResultEpisode). While set,
     * beat(null, …) routes to the live heartbeat; stop() clears it.
     */
    class LiveCtx(val id: String, val title: String, val poster: String?)

    @Volatile
    var liveCtx: LiveCtx? = null

    /**
     * Posts only when sharing is ON, this is a Jalroza title, and the last post
     * was ≥30s ago. ep == null means a live TV channel: if liveCtx is set, it is
     * beaten as live state instead. All failures inside are swallowed by ioSafe.
     */
    fun beat(ep: ResultEpisode?, positionMs: Long, durationMs: Long) {
        if (ep == null) {
            val lc = liveCtx ?: return
            beatLive(lc.title, lc.poster, lc.id, positionMs)
            return
        }
        if (!sharing || JalrozaApi.token.isBlank() || ep.apiName != "Jalroza") return
        val now = System.currentTimeMillis()
        // lastBeat is shared with beatLive, so switching between live and VOD within 30s skips the
        // first post of the new one.
        if (now - lastBeat < 30_000L) return
        val d = try {
            JSONObject(ep.data)
        } catch (_: Exception) {
            null
        }
        // only titles with a folder link can be shared
        val castable = d != null && d.optString("c").isNotBlank()
        if (!castable || d == null) return
        // Stamped before the post, so a failed post still waits a full 30s before retrying.
        lastBeat = now
        val folder = d.optString("c")
        // isNull is checked first because optString on an explicit JSON null yields the text
        // "null", not a blank.
        val epLink = if (d.isNull("e")) null else d.optString("e").takeIf { it.isNotBlank() }
        val movie = ep.tvType == TvType.Movie
        val body = mutableMapOf<String, Any?>(
            "title" to ep.headerName,
            "type" to if (movie) "movie" else "series",
            "provider" to "jalroza",
            "link" to folder,
            "poster" to (ep.poster ?: posters[folder]),
            "episode_label" to if (movie) null else "S${ep.season ?: 1} · E${ep.episode}",
            "episode_link" to epLink,
            "position" to (positionMs / 1000).coerceIn(0, 86_400),
            "duration" to (durationMs / 1000).coerceIn(0, 86_400),
            "paused" to false,
        )
        // Set before the post completes, so stop() still sends /watching/stop even if this
        // heartbeat failed.
        active = true
        ioSafe {
            val res = JalrozaApi.post("/watching/heartbeat", body)
            // the server reports sharing off → the toggle must follow it
            if (res != null && res.has("sharing") && !res.optBoolean("sharing", true)) sharing = false
        }
    }

    /** Live-TV heartbeat (same ~30s cadence + sharing gate as the VOD path).
     *  link is "live:<eventId>". */
    fun beatLive(title: String, poster: String?, eventId: String, positionMs: Long) {
        if (!sharing || JalrozaApi.token.isBlank()) return
        val now = System.currentTimeMillis()
        if (now - lastBeat < 30_000L) return
        lastBeat = now
        val body = mutableMapOf<String, Any?>(
            "title" to title,
            "type" to "live",
            "provider" to "jalroza",
            "link" to "live:$eventId",
            "poster" to poster,
            "position" to (positionMs / 1000).coerceIn(0, 86_400),
            "paused" to false,
        )
        active = true
        ioSafe {
            val res = JalrozaApi.post("/watching/heartbeat", body)
            if (res != null && res.has("sharing") && !res.optBoolean("sharing", true)) sharing = false
        }
    }

    // ── app presence ──────────────────────────────────────────────────────

    @Volatile
    private var pingJob: Job? = null

    /** Start the ~60s app-presence pings + an immediate one. Idempotent;
     *  failures change nothing; stopPing ends the loop. */
    fun startPing() {
        if (pingJob?.isActive == true) return
        pingJob = GlobalScope.launch(Dispatchers.IO) {
            // The token is checked on every pass, so a login after startPing is picked up by the
            // next ping.
            if (JalrozaApi.token.isNotBlank()) try { JalrozaUnread.apply(JalrozaApi.post("/presence/ping", emptyMap())) } catch (_: Exception) {}
            while (true) {
                delay(60_000L)
                if (JalrozaApi.token.isNotBlank()) try { JalrozaUnread.apply(JalrozaApi.post("/presence/ping", emptyMap())) } catch (_: Exception) {}
            }
        }
    }

    /** Cancel the background ping loop. */
    fun stopPing() {
        pingJob?.cancel()
        pingJob = null
    }

    /** Stop the current broadcast and clear any live context. */
    fun stop() {
        // Cleared unconditionally, even when nothing was broadcast or there is no token.
        liveCtx = null
        if (!active || JalrozaApi.token.isBlank()) return
        active = false
        // Reset so the next title posts on its first beat.
        lastBeat = 0L
        ioSafe { JalrozaApi.post("/watching/stop", emptyMap()) }
    }
}
