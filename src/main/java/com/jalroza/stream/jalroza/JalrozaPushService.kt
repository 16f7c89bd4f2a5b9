package com.jalroza.stream.jalroza

import android.app.PendingIntent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URL

class JalrozaPushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // New device token: clear the "sent" flag.
        try {
            getSharedPreferences("jalroza_push", MODE_PRIVATE).edit().remove("sent").apply()
        } catch (e: Exception) {}
    }

    override fun onMessageReceived(m: RemoteMessage) {
        // Prefer the notification payload, fall back to the data block.
        val title = m.notification?.title ?: m.data["title"] ?: return
        val body = m.notification?.body ?: m.data["body"] ?: ""
        val ch = m.data["channel"] ?: "announcements"
        JalrozaPush.ensureChannels(this)
        // From API 33 posting needs POST_NOTIFICATIONS; without it the push is dropped, after the
        // channels were created.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        // The id is the current time mod 100000, so pushes normally stack instead of replacing
        // each other; ids repeat every 100 seconds.
        val id = (System.currentTimeMillis() % 100000L).toInt()
        // With no launch intent for the package, pi is null and the notification has no tap
        // action.
        val pi = packageManager.getLaunchIntentForPackage(packageName)?.let { li ->
            li.putExtra("type", m.data["type"] ?: "")
            li.putExtra("message_id", m.data["message_id"] ?: "")
            li.putExtra("event_id", m.data["event_id"] ?: "")
            li.putExtra("content_id", m.data["content_id"] ?: "")
            li.putExtra("user_id", m.data["user_id"] ?: "")
            // The notification's id as the request code gives each push its own pending intent,
            // so each notification opens with its own extras.
            PendingIntent.getActivity(this, id, li, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Prefer the notifications_active glyph; fall back to the app icon.
        val res = resources.getIdentifier("notifications_active_24px", "drawable", packageName)
        val small = if (res != 0) res else applicationInfo.icon
        // Optional picture for the custom layout, only fetched over https.
        val pic = try {
            val u = m.data["image"] ?: ""
            if (u.startsWith("https://")) {
                // Blocking download capped at 5 s connect and 8 s read; any failure or undecodable
                // data leaves pic null.
                val c = URL(u).openConnection()
                c.connectTimeout = 5000; c.readTimeout = 8000
                c.inputStream.use { BitmapFactory.decodeStream(it) }
            } else null
        } catch (e: Exception) { null }
        val b = NotificationCompat.Builder(this, ch)
            .setSmallIcon(small).setContentTitle(title).setContentText(body)
        JalrozaPushStyle.apply(
            this, b, title, body, ch,
            m.data["type"] ?: "", pic, pi
        )
        val n = b.setColor(jalrozaAccent(this)).setAutoCancel(true)
            .setContentIntent(pi).build()
        NotificationManagerCompat.from(this)
            .notify(id, n)
    }
}
