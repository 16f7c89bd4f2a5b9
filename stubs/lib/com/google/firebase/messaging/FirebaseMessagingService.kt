// Stand-in for Firebase Cloud Messaging's service (not the real library): takes the delivering intent
// (com.google.firebase.MESSAGING_EVENT, or NEW_TOKEN) and calls the app's handlers off the main thread.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import java.util.concurrent.Executors

abstract class FirebaseMessagingService : Service() {
    private val worker = Executors.newSingleThreadExecutor()

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val i = intent ?: Intent()
        worker.execute {
            try {
                if (i.action == NEW_TOKEN) onNewToken(i.getStringExtra("token").orEmpty())
                else onMessageReceived(RemoteMessage(i.extras ?: Bundle()))
            } finally {
                stopSelf(startId)
            }
        }
        return START_NOT_STICKY
    }

    companion object {
        const val NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
