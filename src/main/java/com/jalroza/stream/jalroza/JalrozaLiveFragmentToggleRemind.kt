package com.jalroza.stream.jalroza

import org.json.JSONObject

/** Toggle "Remind Me" for an event: unremind when on, remind otherwise. */
internal suspend fun JalrozaLiveFragment.toggleRemind(on: Boolean, e: VlEvent): JSONObject? {
    // on is the current state, so true posts /unremind and turns it off.
    val path = if (on) "/unremind" else "/remind"
    return JalrozaApi.post("/live/${e.id}$path", emptyMap())
}
