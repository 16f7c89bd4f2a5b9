package com.jalroza.stream.jalroza

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// While in a premiere, pings every 60s to sync the hall count and the server clock offset.
internal class StartPingRunnable : Runnable {
    override fun run() {
        // The flag is cleared when the premiere ends, so the loop reads as stopped.
        if (!JalrozaPremiere.pinging || !JalrozaPremiere.inPremiere) { JalrozaPremiere.pinging = false; return }
        CoroutineScope(Dispatchers.IO).launch {
            val r = JalrozaApi.post("/premiere/ping", emptyMap())
            r?.takeIf { it.has("in_hall") }?.let { JalrozaPremiere.inHall = it.optInt("in_hall", JalrozaPremiere.inHall) }
            // Offset between the server clock and the device clock.
            r?.takeIf { it.has("server_now_ms") }?.let {
                // E.g. server 1_000_500 against device 1_000_000 gives an offset of 500. Request
                // latency is not subtracted.
                JalrozaPremiere.offset = it.optLong("server_now_ms") - System.currentTimeMillis()
            }
        }
        // Rescheduled at once, without waiting for the request to finish.
        JalrozaPremiere.main.postDelayed(this, 60000)
    }
}
