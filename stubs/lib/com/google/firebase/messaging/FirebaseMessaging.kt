// Stand-in for Firebase Cloud Messaging's client (not the real library): no Google services here, so the
// registration token is a random one for this process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val current = UUID.randomUUID().toString().replace("-", "")

    /** The device's registration token. */
    val token: Task<String> get() = Task(current, null)

    companion object {
        private val one by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = one
    }
}
