package com.jalroza.stream.jalroza

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads tonight's premiere and branches on its stage:
//  - ended        → curtain()
//  - lobby/live   → enter()
//  - anything else → toast pointing to the reservation on Home
internal suspend fun openPremiere(a: FragmentActivity) {
    // A null response is treated the same as having no premiere.
    val tonight = withContext(Dispatchers.IO) { JalrozaApi.get("/premiere/tonight") }
    val p = tonight?.optJSONObject("premiere")
    if (p == null) { JalrozaPremiere.toast(a, "No premiere right now."); return }
    // Remembered before branching, so it happens for every stage.
    JalrozaPremiere.remember(p)
    // A missing stage gives "", which falls through to the reservation toast.
    when (p.optString("stage")) {
        "ended" -> JalrozaPremiere.curtain(a, p.optInt("id"))
        "lobby", "live" -> JalrozaPremiere.enter(a)
        else -> {
            // Not open yet: tell the user where to reserve.
            JalrozaPremiere.toast(a, "Premiere Night: ${p.optString("title")}, ${p.optString("starts_label")}. Reserve your seat on Home.")
        }
    }
}
