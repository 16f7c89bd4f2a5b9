// Stand-in for Firebase Cloud Messaging's message (not the real library): read from the delivering intent's extras.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {
    class Notification(val title: String?, val body: String?)

    /** The data payload: every extra except the delivery's own keys. */
    val data: Map<String, String>
        get() = extras.keySet().filter { k -> !k.startsWith("google.") && !k.startsWith("gcm.") && k !in RESERVED }
            .mapNotNull { k -> extras.getString(k)?.let { k to it } }.toMap()

    /** The notification payload, when the message carries one. */
    val notification: Notification?
        get() {
            val t = extras.getString("gcm.notification.title")
            val b = extras.getString("gcm.notification.body")
            return if (t == null && b == null) null else Notification(t, b)
        }

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
