package com.jalroza.stream.jalroza

import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.MainActivity
import com.jalroza.stream.utils.Coroutines.ioSafe
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

// Persistent home cache kept in shared preferences. It is tagged with a hash of
// the current token so a different login never reads another account's cache.
object JalrozaHomeCache {
    private const val KEY = "jalroza_home_cache"
    private const val TOK = "jalroza_home_cache_tok"
    /**
     * 30 seconds, in milliseconds.
     */
    private const val MIN_GAP = 30_000L

    @Volatile private var lastNet = 0L
    @Volatile private var busy = false

    /** Latest Continue Watching, captured alongside each refresh. */
    @Volatile var wn: JSONArray = JSONArray()

    private fun tag(): String = JalrozaApi.token.hashCode().toString()

    /**
     * Change signature of hero and rows JSON joined; other fields never trigger a reload.
     */
    private fun sig(o: JSONObject?): String {
        val hero = o?.optJSONArray("hero")?.toString().orEmpty()
        val rows = o?.optJSONArray("rows")?.toString().orEmpty()
        return hero + rows
    }

    /** Cached home payload for the current account, or null if absent or saved for another token. */
    fun read(): JSONObject? {
        return try {
            val tok = CloudStreamApp.getKey<String>(TOK) ?: return null
            if (tok != tag()) return null
            val raw = CloudStreamApp.getKey<String>(KEY) ?: return null
            JSONObject(raw)
        } catch (_: Exception) { null }
    }

    fun save(res: JSONObject, w: JSONArray) {
        lastNet = System.currentTimeMillis()
        wn = w
        try {
            CloudStreamApp.setKey(KEY, res.toString())
            CloudStreamApp.setKey(TOK, tag())
        } catch (_: Exception) {}
    }

    /**
     * Fetch the home payload + Continue Watching in the background, cache it, and
     * fire a reload only when the content actually changed. Calls closer together
     * than MIN_GAP, or while a refresh is running, are ignored.
     */
    fun refresh() {
        val now = System.currentTimeMillis()
        if (busy || now - lastNet < MIN_GAP) return
        busy = true
        // Stamped before the fetch, so a failed or empty fetch still blocks retries for MIN_GAP.
        lastNet = now
        ioSafe {
            try {
                // Snapshots taken before fetching, so the comparison is against state from before
                // this refresh.
                val prevSig = sig(read())
                val prevWatch = wn.toString()
                val (res, w) = coroutineScope {
                    val home = async { JalrozaApi.get("/catalog/home", emptyMap()) }
                    // A Continue Watching failure becomes an empty list so the home fetch still
                    // completes.
                    val cw = async { try { JalrozaApi.watchingNow() } catch (_: Exception) { JSONArray() } }
                    Pair(home.await(), cw.await())
                }

                var changed = w.toString() != prevWatch
                wn = w
                // Only payloads with a rows array are cached; Continue Watching is updated either
                // way.
                if (res?.optJSONArray("rows") != null) {
                    if (sig(res) != prevSig) changed = true
                    save(res, w)
                }
                if (changed) MainActivity.reloadHomeEvent.invoke(true)
            } finally {
                // Reset in finally so an exception from the home fetch cannot leave refresh
                // blocked.
                busy = false
            }
        }
    }
}
