/*
 * Registers this device for push notifications and keeps that registration in step with the user's
 * notification settings. ensureChannels creates the OS notification channels. promptIfOff asks the
 * user, at most once a day, to re-enable notifications that the OS has blocked. sync fetches the
 * FCM token with a timeout, builds the per-channel preference map, and posts it only when a stored
 * fingerprint shows something has changed. promptIfOff and sync share the PREF preferences file,
 * which holds the last prompt time and the last accepted fingerprint.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat

import com.fasterxml.jackson.core.type.TypeReference
import com.google.firebase.messaging.FirebaseMessaging
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.json
import com.jalroza.stream.mapper
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.utils.DataStore
import com.jalroza.stream4.AppSettings

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

/**
 * FCM push registration. Creates the OS notification channels, fetches the FCM token, and
 * POSTs it to Jalroza — plus asks the user to turn notifications on when the OS permission
 * is denied while the master push switch is on.
 */
object JalrozaPush {

    /** channel id → (name, importance). */
    private val CHANNELS = listOf(
        Triple("episodes", "New episodes", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("releases", "New releases", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("social", "Social", NotificationManager.IMPORTANCE_HIGH),
        Triple("updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("announcements", "Announcements", NotificationManager.IMPORTANCE_HIGH),
        Triple("live", "Live matches", NotificationManager.IMPORTANCE_HIGH),
    )

    /**
     * One preferences file holds both the "perm_prompt" timestamp and the "sent" fingerprint.
     */
    private const val PREF = "jalroza_push"

    /** If the OS permission is denied but the user's master switch is on, prompt once a day. */
    fun promptIfOff(a: Activity) {
        try {
            val mgr = NotificationManagerCompat.from(a)
            if (mgr.areNotificationsEnabled()) return
            if (!AppSettings(a).notifications.master.get()) return
            val prefs = a.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // 86_400_000 ms is 24 hours. For example, a prompt at 10:00 blocks every later call
            // until 10:00 the next day, and a first run reads 0 and passes.
            if (now - prefs.getLong("perm_prompt", 0L) < 86_400_000L) return
            // The timestamp is saved before the dialog is scheduled, so the prompt still counts
            // for the day even if the activity closes before the dialog appears.
            prefs.edit().putLong("perm_prompt", now).apply()

            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // The activity may have finished during the 4-second delay, and building a
                    // dialog on it then would fail, so the dialog is skipped.
                    if (a.isFinishing || a.isDestroyed) return@postDelayed
                    AlertDialog.Builder(a)
                        .setTitle("Notifications are off")
                        .setMessage("Turn them on to hear about Lounge replies, mentions and announcements.")
                        .setPositiveButton("Turn on") { _, _ ->
                            try {
                                // From API 26, the intent opens the app's notification settings
                                // page. Older versions open the general app details screen
                                // instead.
                                val i =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, a.packageName)
                                    } else {
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            .setData(Uri.parse("package:" + a.packageName))
                                    }
                                a.startActivity(i)
                            } catch (e: Exception) {}
                        }
                        .setNegativeButton("Not now", null)
                        .show()
                        .tvReady()
                } catch (e: Exception) {}
            }, 4000L)
        } catch (e: Exception) {}
    }

    /** Create all notification channels (idempotent — safe to call repeatedly). */
    fun ensureChannels(ctx: Context) {
        // Notification channels exist only from API 26, so older versions return with nothing to
        // create.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            for ((id, name, importance) in CHANNELS) {
                // Existing ids are skipped, so repeated calls add only the channels that are still
                // missing.
                if (nm.getNotificationChannel(id) == null) {
                    nm.createNotificationChannel(NotificationChannel(id, name, importance))
                }
            }
        } catch (e: Exception) {}
    }

    /** Fetch the current FCM token, or null if Firebase fails. */
    private suspend fun fetchToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            // The isActive check stops a late completion from resuming a coroutine that was
            // already cancelled, such as by the 15-second timeout in sync.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task2 ->
                if (cont.isActive)
                    cont.resume(if (task2.isSuccessful) task2.result else null)
            }
        } catch (e: Throwable) {
            // If Firebase throws before a listener is attached, the caller still gets null and is
            // not left suspended.
            if (cont.isActive) cont.resume(null)
        }
    }

    /**
     * Reconcile this device's registered push state with the current OS + settings state.
     * De-duped by a fingerprint so it's a near-free no-op on every launch.
     */
    suspend fun sync(ctx: Context) {
        try {
            val appCtx = ctx.applicationContext
            // The device id is read through CloudStreamApp.context rather than ctx. If either that
            // context or the stored id is missing, the sync stops.
            val deviceId = CloudStreamApp.context?.let { readDeviceId(it) } ?: return
            // With a blank JalrozaApi.token, nothing is fetched or posted.
            if (JalrozaApi.token.isBlank()) return

            // Both a timeout and a failed fetch yield null, and either one ends the sync.
            val token = withTimeoutOrNull(15_000L) { fetchToken() } ?: return

            val prefs = appCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val toggles = AppSettings(appCtx).notifications
            // A per-channel switch can never be on while the master is off.
            val master = toggles.master.get()
            val channels = mapOf(
                "episodes" to (master && toggles.episodes.get()),
                "releases" to (master && toggles.releases.get()),
                "social" to (master && toggles.social.get()),
                "updates" to (master && toggles.updates.get()),
                "announcements" to (master && toggles.announcements.get()),
                "live" to (master && toggles.live.get()),
            )
            // mapOf keeps insertion order, so the bit string is stable. For example, token "t",
            // device "d", API-token hash 42, and every channel on except live gives
            // "t|d|42|111110". Changing any toggle or either token produces a new string, which
            // forces a resend.
            val fingerprint = token + "|" + deviceId + "|" + JalrozaApi.token.hashCode() + "|" +
                channels.values.joinToString("") { if (it) "1" else "0" }
            // The "" default can never match, because a fingerprint always contains "|". A first
            // run therefore always posts.
            if (prefs.getString("sent", "") == fingerprint) return

            val payload = mapOf("device_id" to deviceId, "token" to token, "prefs" to channels)
            val res = JalrozaApi.post("/device/push-token", payload)
            // A null or error response leaves the old fingerprint in place, so the next sync tries
            // again.
            if (res != null && !res.has("error")) {
                // Only remember the fingerprint once the server confirms the registration.
                val registered =
                    res.optJSONObject("push")?.optBoolean("registered", false) ?: false
                if (registered) {
                    prefs.edit().putString("sent", fingerprint).apply()
                }
            }
        } catch (e: Exception) {}
    }

    /** Reads the stored device id: kotlinx.serialization first, Jackson as the fallback. */
    private fun readDeviceId(ctx: Context): String? {
        return try {
            val stored = DataStore.getSharedPrefs(ctx)
                .getString("jalroza_device_id", null) ?: return null
            // The built-in String serializer is tried first. The contextual lookup in json's
            // module is used only if that lookup throws.
            var found: Result<KSerializer<String>?> = runCatching { serializer<String>() }
            if (found.exceptionOrNull() != null) {
                found = runCatching { json.serializersModule.getContextual(String::class) }
            }
            val serializer = found.getOrNull()
            if (serializer != null) {
                try {
                    // A decoding failure is logged and then falls through to the Jackson read
                    // below.
                    return json.decodeFromString(serializer, stored)
                } catch (e: SerializationException) {
                    logError(e)
                } catch (e: Throwable) {}
            }
            // If Jackson also fails, the outer catch turns the result into null, and sync then
            // stops.
            mapper.readValue(stored, object : TypeReference<String>() {})
        } catch (e: Exception) {
            null
        }
    }
}
