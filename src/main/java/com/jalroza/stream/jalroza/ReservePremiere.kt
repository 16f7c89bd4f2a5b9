package com.jalroza.stream.jalroza

import androidx.fragment.app.FragmentActivity
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reserves a seat. On success the response is cached and the card re-rendered;
// otherwise the server's message (or a fallback) is shown.
internal suspend fun reservePremiere(a: FragmentActivity, card: FrameLayout) {
    val r = withContext(Dispatchers.IO) { JalrozaApi.post("/premiere/reserve", emptyMap()) }
    // A null response or a missing "ok" counts as failure.
    if (r?.optBoolean("ok", false) == true) {
        JalrozaPremiere.toast(a, "Seat ${r.optString("seat")} is yours. We'll ping you 10 minutes before.")
        JalrozaPremiere.cache = r
        r.optLong("server_now_ms", 0).takeIf { it > 0 }?.let { JalrozaPremiere.offset = it - System.currentTimeMillis() }
        // The timestamp is stored alongside the cache so its age is known.
        JalrozaPremiere.lastLoad = System.currentTimeMillis()
        JalrozaPremiere.render(card, r)
    } else {
        JalrozaPremiere.toast(a, r?.optString("message")?.takeIf { it.isNotBlank() } ?: "Could not reserve. Try again.")
    }
}
