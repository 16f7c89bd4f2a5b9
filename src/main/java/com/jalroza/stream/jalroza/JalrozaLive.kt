package com.jalroza.stream.jalroza

import android.os.Bundle
import com.jalroza.stream.ui.player.ExtractorLinkGenerator
import com.jalroza.stream.ui.player.GeneratorPlayer
import com.jalroza.stream.utils.Qualities
import com.jalroza.stream.utils.newDrmExtractorLink
import com.jalroza.stream.utils.newExtractorLink
import com.jalroza.stream.utils.ExtractorLinkType
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the account server's `/live` routes. Every call goes through
 * [JalrozaApi] (`JalrozaApi.get` / `JalrozaApi.post`) with the path relative to
 * the site base, and returns null when no body came back.
 */
object JalrozaLive {

    // org.json's optString() turns a JSON null into the text "null", so null
    // values are mapped explicitly: "" where the UI renders the text directly,
    // null where the value is optional.
    private fun JSONObject.optStringOrEmpty(k: String): String =
        if (isNull(k)) "" else optString(k)

    /**
     * isNull is also true for a missing key, so an absent field gets the same "" or null as a JSON
     * null.
     */
    private fun JSONObject.optStringOrNull(k: String): String? =
        if (isNull(k)) null else optString(k)

    /**
     * A missing numeric field reads as 0, and a friend entry without a name becomes "", so the
     * list keeps one entry per person.
     */
    private fun parseEvent(o: JSONObject): VlEvent =
        VlEvent(
            o.optInt("id"),
            o.optStringOrEmpty("sport"),
            o.optStringOrEmpty("league"),
            o.optStringOrEmpty("teamA"),
            o.optStringOrEmpty("teamB"),
            // a live match reports when it went live; prefer that over the
            // scheduled start.
            (if (o.optString("status") == "live" && !o.isNull("wentLiveAt"))
                o.optString("wentLiveAt") else null) ?: o.optStringOrNull("startsAt"),
            o.optStringOrEmpty("status"),
            o.optStringOrNull("poster"),
            o.optInt("sources"),
            o.optBoolean("hdOwned", false),
            o.optBoolean("preMatch", false),
            o.optInt("viewers", 0),
            o.optJSONObject("friends")?.optInt("count", 0) ?: 0,
            o.optJSONObject("friends")?.optJSONArray("people")
                ?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.optStringOrEmpty("name") ?: "" } }
                ?: emptyList(),
            o.optInt("reminders", 0),
            o.optInt("chatCount", 0),
            o.optJSONObject("chatLast")?.optStringOrEmpty("name") ?: "",
            o.optJSONObject("chatLast")?.optStringOrEmpty("body") ?: "",
        )

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun parseEvents(a: JSONArray?): List<VlEvent> =
        if (a == null) emptyList()
        else (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::parseEvent) }

    // ── GET /live ───────────────────────────────────────────────────────────────
    suspend fun list(): VlList? {
        val root = JalrozaApi.get("/live") ?: return null
        // A reply without ok = true yields null and leaves the nav bar's live indicator unchanged.
        if (!root.optBoolean("ok", false)) return null
        val livelive = parseEvents(root.optJSONArray("live"))
        // the nav bar's live indicator follows whether anything is live right now
        JalrozaNavBar.liveNow = livelive.isNotEmpty()
        return VlList(
            root.optBoolean("premium", false),
            root.optInt("hdCost"),
            root.optInt("freeHeight"),
            root.optInt("balance"),
            livelive,
            parseEvents(root.optJSONArray("upcoming")),
            parseEvents(root.optJSONArray("finished")),
        )
    }

    // ── GET /live/:id/stream ──────────────────────────────────────────────────
    suspend fun stream(id: Int): VlStreamReply? {
        val root = JalrozaApi.get("/live/$id/stream") ?: return null
        val hd = root.optJSONObject("hd")
        val streams = mutableListOf<VlStream>()
        root.optJSONArray("streams")?.let { a ->
            for (i in 0 until a.length()) {
                val s = a.optJSONObject(i) ?: continue
                val url = s.optStringOrEmpty("url")
                // A stream without a usable url is dropped, so the result may hold fewer streams
                // than the array.
                if (url.isBlank()) continue
                val headers = HashMap<String, String>()
                s.optJSONObject("headers")?.let { h ->
                    val ks = h.keys()
                    // Header values go through optString, so numbers or booleans arrive as their
                    // text form.
                    while (ks.hasNext()) { val k = ks.next(); headers[k] = h.optString(k) }
                }
                val clearkey = s.optJSONObject("clearkey")
                streams += VlStream(
                    s.optStringOrEmpty("source"),
                    s.optStringOrEmpty("title"),
                    url,
                    headers,
                    clearkey?.optStringOrNull("kid"),
                    clearkey?.optStringOrNull("key"),
                )
            }
        }
        // The reply is built even when ok is false, so the caller can still read error, message
        // and the hd price and balance.
        return VlStreamReply(
            root.optBoolean("ok", false),
            root.optStringOrNull("error"),
            root.optStringOrNull("message"),
            if (root.isNull("maxHeight")) null else root.optInt("maxHeight"),
            hd?.optBoolean("unlocked", false) ?: false,
            hd?.optBoolean("premium", false) ?: false,
            hd?.optInt("cost") ?: 0,
            hd?.optInt("balance") ?: 0,
            streams,
        )
    }

    // ── POST /live/:id/hd ────────────────────────────────────────────────────
    suspend fun hd(
        id: Int,
        dry: Boolean = false,
    ): VlHdReply? {
        val body = mapOf("dry" to dry)
        val root = JalrozaApi.post("/live/$id/hd", body) ?: return null
        return VlHdReply(
            root.optBoolean("ok", false),
            root.optStringOrNull("error"),
            root.optBoolean("charged", false),
            root.optBoolean("already", false),
            root.optInt("cost"),
            root.optInt("balance"),
        )
    }

    // ── build a normal player from the reply ─────────────────────────────────
    // ClearKey DRM scheme id
    private val clearKey = UUID(-2129748144642739255L, 8654423357094679310L)

    /** Turns every stream of the reply into a DASH player link carrying the
     *  stream's headers; a stream with both a kid and a key gets a ClearKey DRM
     *  link. Returns the player bundle, or null when no stream came back. */
    suspend fun playerBundle(reply: VlStreamReply): Bundle? {
        val links = reply.streams.map { s ->
            val name = s.title.ifBlank { s.source }
            val kid = s.kid
            val key = s.key
            // Both halves are needed for DRM; a stream with only a kid or only a key gets a plain
            // link.
            if (kid != null && key != null) {
                newDrmExtractorLink(
                    source = s.source,
                    name = name,
                    url = s.url,
                    type = ExtractorLinkType.DASH,
                    uuid = clearKey,
                ) {
                    this.kid = kid
                    this.key = key
                    this.headers = s.headers
                    this.quality = Qualities.Unknown.value
                }
            } else {
                newExtractorLink(
                    source = s.source,
                    name = name,
                    url = s.url,
                    type = ExtractorLinkType.DASH,
                ) {
                    this.headers = s.headers
                    this.quality = Qualities.Unknown.value
                }
            }
        }
        // An empty stream list gives null instead of a player with nothing to play.
        if (links.isEmpty()) return null
        return GeneratorPlayer.newInstance(
            ExtractorLinkGenerator(links, emptyList()),
            0,
        )
    }
}
