package com.jalroza.stream.jalroza

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/** Unread counters for the bell and the Lounge tab, as the presence ping reports them. Listeners run on the main thread. */
object JalrozaUnread {
    @Volatile var notif = 0
        private set
    @Volatile var mentions = 0
        private set
    @Volatile var lounge = false
        private set

    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun listen(fn: () -> Unit) {
        listeners.add(fn)
    }

    /** A reply without a counter leaves that counter as it was. */
    fun apply(res: JSONObject?) {
        if (res == null) return
        notif = res.optInt("notif", notif)
        mentions = res.optInt("mentions", mentions)
        lounge = res.optBoolean("lounge", lounge)
        changed()
    }

    fun setNotifValue(n: Int) {
        notif = n
        changed()
    }

    fun clearLounge() {
        lounge = false
        mentions = 0
        changed()
    }

    private fun changed() {
        main.post { listeners.forEach { it() } }
    }
}
