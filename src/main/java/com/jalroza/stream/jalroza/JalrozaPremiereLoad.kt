package com.jalroza.stream.jalroza

import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load tonight's premiere and render the lobby card. */
internal suspend fun loadPremiere(card: FrameLayout) {
    // A failed request returns early, leaving the previous cache and card unchanged.
    val res = withContext(Dispatchers.IO) { JalrozaApi.get("/premiere/tonight") } ?: return
    JalrozaPremiere.cache = res
    // The server clock's offset is taken from a fresh answer only; a render from the cache keeps it.
    res.optLong("server_now_ms", 0).takeIf { it > 0 }?.let { JalrozaPremiere.offset = it - System.currentTimeMillis() }
    JalrozaPremiere.render(card, res)
}
