/*
 * Fetches the server's bootstrap data, compares the installed version name with the minimum and
 * latest versions it lists, and, when behind, shows an update prompt whose confirm action starts
 * the installer. check runs the network work in an ioSafe coroutine, uses cmp for version order
 * and sizeOf for the download size, then switches to the UI thread for the dialog.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.widget.Toast
import com.jalroza.stream.utils.Coroutines.ioSafe
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object JalrozaUpdate {
    /**
     * Set before the fetch starts, so a failed fetch still blocks later automatic checks; only a
     * manual call runs again.
     */
    @Volatile private var checked = false

    private fun parts(v: String): List<Int> {
        return v.trim().split(".").map { p ->
            var s = p
            // Each dot-separated part keeps only its leading digits, so "2rc1" becomes 2, and
            // "beta" or an empty part becomes 0.
            for (i in s.indices) if (!s[i].isDigit()) { s = s.substring(0, i); break }
            s.toIntOrNull() ?: 0
        }
    }

    /**
     * Negative when a is older, positive when newer, 0 when equal; missing parts count as 0, so
     * "1.2" equals "1.2.0", and cmp("1.10", "1.9") gives 10 - 9 = 1.
     */
    internal fun cmp(a: String, b: String): Int {
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = (x.getOrNull(i) ?: 0) - (y.getOrNull(i) ?: 0)
            if (d != 0) return d
        }
        return 0
    }

    /** Human size of the file at [url] (e.g. "6 MB"), or null if unknown or under ~1 MB. */
    internal fun sizeOf(url: String): String? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "HEAD"
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        val len = conn.contentLengthLong
        conn.disconnect()
        // A length of 6,291,456 bytes prints "6 MB"; an unknown length (-1) or one up to 1,000,000
        // bytes yields null.
        if (len > 1_000_000) String.format(Locale.US, "%.0f MB", len / (1024.0 * 1024.0)) else null
    } catch (e: Exception) { null }

    /**
     * A JSON null reads as "" rather than being turned into text.
     */
    private fun JSONObject.optStr(key: String): String {
        if (isNull(key)) return ""
        return optString(key)
    }

    fun check(act: Activity, manual: Boolean = false) {
        if (checked && !manual) return
        checked = true
        ioSafe {
            val boot = JalrozaApi.get("/bootstrap") as? JSONObject ?: return@ioSafe
            JalrozaHdAllowance.onBootstrap(boot)
            val app = boot.optJSONObject("app") ?: return@ioSafe

            // A missing package or a null versionName gives "", which ends the check below.
            val current = try { act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "" } catch (e: Exception) { "" }
            val minV = app.optStr("minVersion")
            val latest = app.optStr("latestVersion")
            val url = app.optStr("updateUrl")
            val message = app.optStr("updateMessage")
            if (current.isBlank() || url.isBlank()) return@ioSafe

            // With current "1.2", minVersion "1.3" and latestVersion "1.5", both flags are true
            // and the prompt is forced.
            val forced = minV.isNotBlank() && cmp(current, minV) < 0
            val available = latest.isNotBlank() && cmp(current, latest) < 0
            if (!forced && !available) {
                if (manual) act.runOnUiThread {
                    Toast.makeText(act, "You are on the latest version", Toast.LENGTH_SHORT).show()
                }
                return@ioSafe
            }
            // The offered version falls back to minVersion when latestVersion is blank.
            val toVer = latest.ifBlank { minV }
            // The size is fetched here on the IO coroutine because sizeOf makes a blocking HEAD
            // request.
            val size = sizeOf(url)
            act.runOnUiThread {
                // The activity may have closed while the network calls ran.
                if (act.isFinishing) return@runOnUiThread
                JalrozaUpdateUi.showAvailable(act, current, toVer, message, size, forced) {
                    JalrozaInstaller.start(act, url, toVer)
                }
            }
        }
    }
}
