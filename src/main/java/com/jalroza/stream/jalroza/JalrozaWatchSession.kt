package com.jalroza.stream.jalroza

import org.json.JSONObject

/** The Watch Together session this device is in; only what the player side reads so far. */
object JalrozaWatchSession {
    /** True while a room session drives playback. */
    @Volatile var active = false
        private set

    /** Player link data for a session content id: "c" for a movie, "c:e" for an episode. */
    fun playerData(cid: String): String = JSONObject().put("c", cid.substringBefore(":"))
        .apply { if (cid.contains(":")) put("e", cid.substringAfter(":")) }.toString()
}
