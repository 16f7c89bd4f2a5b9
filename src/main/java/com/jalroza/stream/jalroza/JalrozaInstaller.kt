/*
 * Runs one in-app update at a time. start sends non-APK links to the browser; otherwise, once
 * install permission is granted, it streams the APK into the cache directory on an IO coroutine,
 * reporting progress and smoothed speed, and checks size, length and signing. install then writes
 * the file into a PackageInstaller session. The commit's PendingIntent broadcasts the private
 * ACTION, and the receiver registered in install opens the confirmation dialog or reports the
 * result. running is set by start and cleared on failures or a final installer status, while the
 * download loop polls cancelled.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// In-app self-update: downloads an APK from a direct URL, shows a progress
// card, then hands the file to the system PackageInstaller. The user confirms
// the install dialog. Non-.apk links just open in the browser.
object JalrozaInstaller {
    /**
     * The receiver's IntentFilter and the commit's broadcast Intent must both use this string, or
     * the status never arrives.
     */
    private const val ACTION = "com.jalroza.stream.UPDATE_STATUS"
    /**
     * While true, start returns early, so only one download or install proceeds at a time.
     */
    @Volatile var running = false
    /**
     * Set by the progress card's cancel callback and read once per buffer on the IO thread, so a
     * cancel takes effect within one 64 KB read.
     */
    @Volatile var cancelled = false

    private fun browser(act: Activity, url: String) {
        try { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    fun start(act: Activity, url: String, version: String) {
        // Only the part before any query string counts, so "x/app.apk?t=1" downloads while
        // "x/page?f=a.apk" opens in the browser.
        if (!url.substringBefore('?').lowercase().endsWith(".apk")) { browser(act, url); return }
        if (running) return
        // From API 26 the unknown-sources permission is required; the user is sent to its settings
        // page and has to tap Update again, since nothing resumes the update afterwards.
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(act, "Allow installs from Jalroza, then tap Update again", Toast.LENGTH_LONG).show()
            try {
                act.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.packageName)))
            } catch (_: Exception) {}
            return
        }
        running = true; cancelled = false
        val ui = JalrozaUpdateUi.Progress(act, version) { cancelled = true }
        ui.show()
        tvHook(ui)
        val app = act.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            var ok: String? = null
            val target = File(app.cacheDir, "jalroza-update.apk")
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 30000
                // The connection is closed before the exception propagates, because the stream
                // below that would otherwise close it is never opened.
                if (conn.responseCode !in 200..299) throw Exception("Server returned " + conn.responseCode).also { conn.disconnect() }
                // This is -1 when the server sends no length, which skips the completeness check
                // below.
                val total = conn.contentLengthLong
                var done = 0L; var lastDone = 0L; var lastT = System.nanoTime(); var speed = 0.0
                conn.inputStream.use { inp ->
                    FileOutputStream(target).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            if (cancelled) throw Exception("Cancelled")
                            // End of stream forces a last update, since the timed updates can lag
                            // up to 250 ms behind the real count.
                            val n = inp.read(buf); if (n < 0) { ui.update(done, total, speed); break }
                            out.write(buf, 0, n); done += n
                            val now = System.nanoTime()
                            if (now - lastT >= 250_000_000L) {
                                // Smoothed bytes-per-second rate
                                val inst = (done - lastDone) * 1e9 / (now - lastT)
                                // The first sample is used as is, later ones blend 70% old with
                                // 30% new: 1,000,000 B/s then 2,000,000 B/s shows 1,300,000 B/s.
                                speed = if (speed == 0.0) inst else speed * 0.7 + inst * 0.3
                                ui.update(done, total, speed); lastDone = done; lastT = now
                            }
                        }
                    }
                }
                ui.step(1) // verifying
                // Anything under 1,000,000 bytes is rejected before the signature check.
                if (target.length() < 1_000_000) throw Exception("Downloaded file is too small")
                if (total > 0 && target.length() != total) throw Exception("Download was incomplete")
                if (!sameApp(app, target)) throw Exception("Downloaded file is not a valid update")
            } catch (e: Exception) {
                // A cancel arrives here with the message "Cancelled", which the UI step below
                // dismisses without a toast.
                ok = e.message ?: "Download failed"
                try { target.delete() } catch (_: Exception) {}
            }
            act.runOnUiThread {
                if (ok != null) {
                    ui.dismiss(); running = false
                    if (ok != "Cancelled") Toast.makeText(app, "Update failed: " + ok, Toast.LENGTH_LONG).show()
                } else {
                    ui.step(2) // installing
                    // The session copy is blocking file I/O, so it runs on its own thread; on
                    // success running stays true until the receiver gets a final status.
                    try { Thread { try { install(app, target) } catch (e: Exception) { running = false
                        act.runOnUiThread { Toast.makeText(app, "Install failed: " + (e.message ?: ""), Toast.LENGTH_LONG).show() }
                    } }.start() } catch (e: Exception) { running = false
                        Toast.makeText(app, "Install failed: " + (e.message ?: ""), Toast.LENGTH_LONG).show() }
                    // The card closes 900 ms later, whether or not the install thread has
                    // finished.
                    act.window.decorView.postDelayed({ ui.dismiss() }, 900)
                }
            }
        }
    }

    // The downloaded package must be this app, signed with the same certificates.
    private fun sameApp(app: Context, apk: File): Boolean {
        val pm = app.packageManager
        @Suppress("DEPRECATION") val flag = PackageManager.GET_SIGNATURES
        // Returns false when the file cannot be parsed as a package.
        val archived = pm.getPackageArchiveInfo(apk.path, flag) ?: return false
        if (archived.packageName != app.packageName) return false
        @Suppress("DEPRECATION") val own = pm.getPackageInfo(app.packageName, flag).signatures
        @Suppress("DEPRECATION") val got = archived.signatures
        if (own.isNullOrEmpty() || got.isNullOrEmpty()) return false
        // Comparing as sets ignores certificate order but requires the same certificates on both
        // sides.
        return own.toSet() == got.toSet()
    }

    private fun install(app: Context, apk: File) {
        val installer = app.packageManager.packageInstaller
        val sid = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))

        val rcv = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // -999 stands in for a missing status and falls through to the failure toast.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
                // This status is not final: the receiver stays registered and starts the system
                // confirmation screen, which needs NEW_TASK because c is not an Activity.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION") val adv = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (adv != null) { adv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(adv) }
                    return
                }
                running = false
                try { c.unregisterReceiver(this) } catch (_: Exception) {}
                if (status != PackageInstaller.STATUS_SUCCESS)
                    Toast.makeText(c, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "Install cancelled", Toast.LENGTH_LONG).show()
            }
        }
        // Not exported, so only broadcasts from within the app's own package, such as the commit's
        // PendingIntent, reach the receiver.
        ContextCompat.registerReceiver(app, rcv, IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)

        try { installer.openSession(sid).use { session ->
            FileInputStream(apk).use { inp ->
                session.openWrite("jalroza.apk", 0, apk.length()).use { out ->
                    inp.copyTo(out); session.fsync(out)
                }
            }
            // From API 31 the PendingIntent must be mutable so the installer can add the status
            // extras read in onReceive.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as the request code keeps each session's PendingIntent
            // separate.
            session.commit(
                PendingIntent.getBroadcast(app, sid, Intent(ACTION).setPackage(app.packageName), flags).intentSender
            )
        } } catch (e: Exception) {
            // Cleanup happens before rethrowing, so the caller's thread shows the "Install failed"
            // toast and clears running.
            try { app.unregisterReceiver(rcv) } catch (_: Exception) {}
            try { installer.abandonSession(sid) } catch (_: Exception) {}
            throw e
        }
    }
}
