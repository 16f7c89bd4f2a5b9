package com.jalroza.stream4

import android.content.Context
import com.jalroza.stream.utils.DataStore.getKey

/** The app's settings as the code reads them: the notification switches (on unless turned off) and reduce motion. */
class AppSettings(private val ctx: Context) {
    inner class Switch(private val key: String, private val default: Boolean = true) {
        fun get(): Boolean = ctx.getKey<Boolean>(key) ?: default
    }

    inner class Ui {
        val reduceMotion = Switch("ui/reduce_motion", false)
        val hapticsEnabled = Switch("ui/haptics_enabled")
    }

    inner class Notifications {
        val master = Switch("notifications/master")
        val episodes = Switch("notifications/episodes")
        val releases = Switch("notifications/releases")
        val social = Switch("notifications/social")
        val updates = Switch("notifications/updates")
        val announcements = Switch("notifications/announcements")
        val live = Switch("notifications/live")
    }

    val notifications = Notifications()
    val ui = Ui()
}
