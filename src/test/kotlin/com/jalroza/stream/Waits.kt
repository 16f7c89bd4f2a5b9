package com.jalroza.stream

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper in 50 ms steps until [cond] holds, at most [tries] times; true when it held. */
fun waitFor(tries: Int = 300, cond: () -> Boolean): Boolean {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return true
        Thread.sleep(20)
    }
    return false
}
