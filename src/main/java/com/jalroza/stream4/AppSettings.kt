package com.jalroza.stream4

import android.content.Context
import com.jalroza.stream.utils.DataStore.getKey

/** The app's settings as the code reads them; only the notification switches so far, each on unless turned off. */
class AppSettings(private val ctx: Context) {
    inner class Switch(private val key: String) {
        fun get(): Boolean = ctx.getKey<Boolean>(key) ?: true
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
}
