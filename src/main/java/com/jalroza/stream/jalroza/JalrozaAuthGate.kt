package com.jalroza.stream.jalroza

import android.os.Handler
import android.os.Looper

/** Hooks so any screen can request sign-in and retry an action afterwards. */
object JalrozaAuthGate {
    @Volatile var requestLogin: (() -> Unit)? = null
    @Volatile var retry: (() -> Unit)? = null
    @Volatile var retryAt: Long = 0

    /** Run a stashed action exactly once, and only within 10 minutes of [retryAt]. */
    fun runRetry() {
        val r = retry
        // 600_000 ms is 10 minutes; an older stash is discarded, not run.
        val fresh = (System.currentTimeMillis() - retryAt) < 600_000
        // Cleared before running, so each stash runs at most once, even when stale.
        retry = null
        if (r != null && fresh) {
            Handler(Looper.getMainLooper()).postDelayed({
                try { r() } catch (_: Exception) {}
            }, 350)
        }
    }
}
