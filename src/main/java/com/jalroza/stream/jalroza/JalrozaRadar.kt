/*
 * Collects reports about crashes, main-thread stalls, failed playback, empty screens and
 * 429/5xx/timeout responses from the app's own server, and posts them as JSON to one report
 * endpoint. install must run first: it stores the context that the queue file needs, chains the
 * crash handler, tracks the resumed screen and starts the stall watcher. Every entry point builds
 * its report with base, which also stamps the current screen and recent trail. Crashes are only
 * written to the queue file. Other reports pass the per-key dedup in send and then go to enqueue
 * and flush, which share fileLock and post batches from a background thread.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.media3.common.PlaybackException

import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.ui.settings.Globals
import com.jalroza.stream.utils.DataStore.getKey

import java.io.File
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Interceptor
import okhttp3.Response

import com.jalroza.stream4.compose.TV
import org.json.JSONArray
import org.json.JSONObject

/**
 * UX-fel-radarn. Fångar kraschar, frysningar på huvudtråden, uppspelningsfel,
 * helt tomma vyer och 429/5xx/timeouts från den egna servern — skickas till servern.
 *
 * ALLT här är best-effort och kör i en egen try/catch: radarn får ALDRIG själv
 * krascha appen. Kön är en fil i filesDir (överlever kraschar) som töms när
 * nät finns; max 40 sparade händelser.
 */
object JalrozaRadar {
    private const val REPORT_URL = "https://control.streamradar.example/api/mobile/v1/radar/report"
    private const val QUEUE = "jalroza_radar_queue.jsonl"
    /**
     * Cap on stored lines; enqueue keeps only the newest this many, so older unsent reports are
     * dropped.
     */
    private const val MAX_QUEUE = 40
    /**
     * How long the main thread may leave a ping unanswered before the watcher reports a freeze.
     */
    private const val FREEZE_MS = 5_000L

    /**
     * Null until install runs; while it is null, queueFile returns null and both enqueue and flush
     * do nothing.
     */
    @Volatile private var ctx: Context? = null
    private var started = false

    // Skärmar som inte säger något om var användaren är.
    private val SKIP = setOf("NavHost", "SupportRequestManager", "Report", "")

    /**
     * Last resumed screen name after visit strips its suffix; the watcher thread reads it, hence
     * volatile.
     */
    @Volatile private var screen = "Start"
    @Volatile private var version = ""
    /**
     * The most recent distinct screen names, at most 8, oldest first; guarded by synchronizing on
     * the list itself.
     */
    private val trail = ArrayList<String>()

    // Dedup: samma händelsetyp+plats högst en gång per tidsfönster.
    private val lastSent = HashMap<String, Long>()

    /** Starta fångsten. Gör inget om den redan är startad. */
    fun install(a: Application) {
        // A second install call returns here, so the crash handler is not chained twice and no
        // second watcher thread starts.
        if (started) return
        started = true
        ctx = a.applicationContext
        version = try {
            a.packageManager.getPackageInfo(a.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }

        // 0) Kraschar: köas, sedan tar den tidigare hanteraren över.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // saveCrash writes the report to the queue file before the previous handler runs, so the
        // file already holds it when the process dies; flush sends it on a later start.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> saveCrash(t, e); prev?.uncaughtException(t, e) }

        // 1) Vilken skärm — via vanliga Activity-livscykelanrop (inget XML rörs).
        a.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(act: Activity, b: Bundle?) {
                if (act is FragmentActivity) {
                    // The second argument is true, so fragments nested inside other fragments are
                    // tracked as well.
                    act.supportFragmentManager.registerFragmentLifecycleCallbacks(frag, true)
                }
            }

            override fun onActivityResumed(act: Activity) = visit(act.javaClass.simpleName)
            override fun onActivityStarted(act: Activity) {}
            override fun onActivityPaused(act: Activity) {}
            override fun onActivityStopped(act: Activity) {}
            override fun onActivitySaveInstanceState(act: Activity, b: Bundle) {}
            override fun onActivityDestroyed(act: Activity) {}
        })

        // 2) Frysningar: väktartråd som pingar huvudtråden. Stannar svaret är UI-tråden
        //    sannolikt blockerad.
        watchMain()

        // 3) Töm kön efter app-start (andra händelser skickas direkt vid send).
        Handler(Looper.getMainLooper()).postDelayed({ flush() }, 8_000L)
    }

    /**
     * Shared by every FragmentActivity; only resume events are handled, so the trail follows what
     * the user actually sees.
     */
    private val frag = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = visit(f.javaClass.simpleName)
    }

    private fun visit(raw: String) {
        // For example "HomeFragment" becomes "Home" and "MainActivity" becomes "Main"; names
        // listed in SKIP leave both trail and screen unchanged.
        val name = raw.removeSuffix("Fragment").removeSuffix("Activity")
        if (name in SKIP) return
        synchronized(trail) {
            // Resuming the same screen twice in a row adds no new entry, so the trail lists
            // changes of screen only.
            if (trail.lastOrNull() == name) return
            trail.add(name)
            while (trail.size > 8) trail.removeAt(0)
        }
        screen = name
    }

    // --- Ingångarna (alla best-effort) ---------------------------------------------

    /** Kraschar — läggs bara i kön och skickas vid nästa flush. */
    fun saveCrash(thread: Thread, error: Throwable) {
        // Follows the cause chain to its last element and stops early when a throwable is its own
        // cause; the trace below is still taken from the outer error.
        val root = generateSequence(error) { if (it.cause === it) null else it.cause }
            .lastOrNull() ?: error
        // Prefers an app frame from the root cause, then from the outer error; location stays
        // absent if neither has frames.
        val frame = pick(root.stackTrace) ?: pick(error.stackTrace)
        val o = base(
            kind = "crash",
            title = root.javaClass.simpleName,
            message = root.message,
            location = frame?.let { "${it.fileName}:${it.lineNumber}" },
        )
        o.put("trace", Log.getStackTraceString(error).take(12_000))
        o.put("extra", JSONObject().put("thread", thread.name))
        enqueue(o)
    }

    private fun freeze(stuckMs: Long) {
        // The watcher thread reads the main thread's stack while it is blocked, so the frame shows
        // where it is stuck.
        val trace = Looper.getMainLooper().thread.stackTrace
        val frame = pick(trace)
        val what = frame?.let { "${it.className.substringAfterLast('.')}.${it.methodName}" } ?: "unknown"
        val o = base(
            kind = "freeze",
            title = "Main thread stuck in $what",
            message = "Stuck ${stuckMs / 1000} s on ${screen}",
            location = frame?.let { "${it.fileName}:${it.lineNumber}" },
        )
        o.put("trace", trace.take(60).joinToString("\n") { "  at $it" })
        o.put("extra", JSONObject().put("stuck_s", stuckMs / 1000))
        // A 30-minute window, so a screen that stalls repeatedly at the same frame gives one
        // report.
        send(o, dedupMs = 30 * 60_000L)
    }

    /** Uppspelning gav upp (inga strömmar / spelarfel). */
    fun playback(error: Throwable?, source: String?, title: String?, live: Boolean) {
        try {
            // A null error means no stream was found at all, not that a player failed.
            val what = when (error) {
                null -> "no links found"
                is PlaybackException -> error.errorCodeName
                else -> error.javaClass.simpleName
            }
            val o = base(
                kind = "playback",
                title = (if (live) "Channel" else "Video") + " would not play: $what",
                message = error?.message,
                location = "source ${source ?: "unknown"}",
            )
            o.put("extra", JSONObject()
                .put("source", source ?: "")
                .put("title", title ?: "")
                .put("live", live))
            send(o, dedupMs = 10 * 60_000L)
        } catch (_: Throwable) {
        }
    }

    /** Skärmen verkar ha laddat klart men visar ingenting (används sparsamt). */
    fun blank(where: String, what: String) {
        try {
            send(base(kind = "blank", title = what, message = null, location = where), dedupMs = 10 * 60_000L)
        } catch (_: Throwable) {
        }
    }

    /** 429/5xx eller timeout — anropas från [Http]. */
    private fun server(method: String, path: String, code: String, msg: String?) {
        try {
            // Dynamiska segment (ids) plattas så att samma endpoint grupperas.
            val ep = path.removePrefix("/api/mobile/v1").split('/').joinToString("/") {
                if ((it.isNotEmpty() && it.all(Char::isDigit)) || it.length > 24) "{id}" else it
            }
            val o = base(
                kind = "server",
                title = "$code " + when (code) {
                    "429" -> "Too many requests"
                    "timeout" -> "Timed out"
                    else -> "Server error"
                },
                message = msg,
                location = "$method $ep",
            )
            o.put("extra", JSONObject().put("endpoint", ep).put("code", code))
            // Shortest window of all reports: two minutes per code and endpoint.
            send(o, dedupMs = 2 * 60_000L)
        } catch (_: Throwable) {
        }
    }

    // --- Frysningsväktaren ---------------------------------------------------------

    private fun watchMain() {
        val h = Handler(Looper.getMainLooper())
        val alive = AtomicBoolean(true)
        // Once a second the loop either sends a new ping or checks the age of the unanswered one.
        val t = Thread({
            var sentAt = 0L
            var sent = false
            while (true) {
                val now = SystemClock.uptimeMillis()
                // Succeeds only after the previous ping was answered; it clears the flag, posts a
                // task that sets it again and restarts the clock.
                if (alive.compareAndSet(true, false)) {
                    h.post { alive.set(true) }     // svarar huvudtråden = levande
                    sentAt = now
                    sent = false
                } else if (!sent && now - sentAt > FREEZE_MS) {
                    try {
                        freeze(now - sentAt)
                    } catch (_: Throwable) {
                    }
                    // Prevents further reports until the main thread answers and the next ping
                    // resets sent.
                    sent = true                     // en rapport per frysning
                }
                try {
                    Thread.sleep(1_000)
                } catch (_: InterruptedException) {
                    return@Thread
                }
            }
        }, "JalrozaRadarWatch")
        // A daemon thread, so it does not keep the process alive; the loop ends only if the thread
        // is interrupted.
        t.isDaemon = true
        t.start()
    }

    // --- Gemensamt -----------------------------------------------------------------

    private fun pick(frames: Array<StackTraceElement>): StackTraceElement? =
        frames.firstOrNull { it.className.startsWith("com.jalroza") } ?: frames.firstOrNull()

    /**
     * Title is cut to 250 and message to 1500 characters; blank message or location fields are
     * left out of the JSON.
     */
    private fun base(kind: String, title: String, message: String?, location: String?): JSONObject {
        val o = JSONObject()
        o.put("kind", kind)
        o.put("title", title.take(250))
        if (!message.isNullOrBlank()) o.put("message", message.take(1500))
        if (!location.isNullOrBlank()) o.put("location", location)
        o.put("screen", screen)
        o.put("trail", JSONArray(synchronized(trail) { trail.takeLast(5) }))
        o.put("app_version", version)
        o.put("android", Build.VERSION.RELEASE ?: "")
        o.put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        // The TV flag and device_id fall back to false and "" if their lookups throw, so building
        // a report does not fail on them.
        o.put("tv", runCatching { Globals.isLayout(TV) }.getOrDefault(false))
        o.put("device_id", runCatching { CloudStreamApp.context?.getKey<String>("jalroza_device_id") ?: "" }
            .getOrDefault(""))
        o.put("at", System.currentTimeMillis())
        return o
    }

    private fun send(o: JSONObject, dedupMs: Long) {
        // The dedup key combines kind, title and location; optString gives "" for a missing
        // location, so reports without one still share a key.
        val key = "${o.optString("kind")}|${o.optString("title")}|${o.optString("location")}"
        val now = SystemClock.elapsedRealtime()
        synchronized(lastSent) {
            val prev = lastSent[key]
            // The time is recorded before enqueue, so a report in its window is dropped even if
            // the earlier copy was never delivered.
            if (prev != null && now - prev < dedupMs) return
            lastSent[key] = now
        }
        enqueue(o)
        flush()
    }

    // --- Offline-kön (en JSON-rad per händelse, överlever kraschar) -----------------

    private fun queueFile(): File? = ctx?.let { File(it.filesDir, QUEUE) }

    private fun enqueue(o: JSONObject) {
        val file = queueFile() ?: return
        synchronized(fileLock) {
            try {
                // The whole file is read, appended to and rewritten under fileLock; with 40 lines
                // stored, a new report drops the oldest one.
                val lines = (if (file.exists()) file.readLines().filter { it.isNotBlank() } else listOf())
                    .toMutableList()
                lines.add(o.toString())
                // max 40: äldsta tappas
                file.writeText(lines.takeLast(MAX_QUEUE).joinToString("\n") + "\n")
            } catch (_: Throwable) {
            }
        }
    }

    private val fileLock = Any()
    private val flushing = AtomicBoolean(false)

    /** Töm kön → servern. Kör på egen tråd; behåller köposter om sändningen misslyckas. */
    fun flush() {
        // Only one sender thread runs at a time; a call made during a flush returns at once, and
        // its report goes out on a later loop pass or flush.
        if (!flushing.compareAndSet(false, true)) return
        Thread {
            try {
                while (true) {
                    val file = queueFile() ?: break
                    // Sends the oldest 20 lines per request and loops until the file is empty or a
                    // post fails.
                    val batch = synchronized(fileLock) {
                        if (!file.exists()) listOf()
                        else file.readLines().filter { it.isNotBlank() }.take(20)
                    }
                    if (batch.isEmpty()) break
                    val payload = JSONObject().put("reports", JSONArray().apply {
                        // A line that is not valid JSON is left out of the payload, but it is
                        // still removed from the file after a successful post.
                        batch.forEach { line -> runCatching { put(JSONObject(line)) } }
                    }).toString()
                    // On failure the file is left as it was, so the same batch is sent again on
                    // the next flush.
                    if (!post(payload)) break          // fel — kön behålls till nästa försök
                    synchronized(fileLock) {
                        val cur = (if (file.exists()) file.readLines().filter { it.isNotBlank() } else listOf())
                        // enqueue may have dropped oldest lines during the post; this finds how
                        // many batch lines were already gone. Example: a batch of 20 where 3 were
                        // dropped gives i = 3, and the next step removes 17 lines. i = batch.size
                        // always matches, since both sides are empty there.
                        val trimmed = (0..batch.size).first { i -> cur.take(batch.size - i) == batch.drop(i) }
                        val rest = cur.drop(batch.size - trimmed)
                        if (rest.isEmpty()) file.delete() else file.writeText(rest.joinToString("\n") + "\n")
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // Runs in finally, so a later flush can start again even after an exception.
                flushing.set(false)
            }
        }.apply { isDaemon = true; name = "JalrozaRadarSend" }.start()
    }

    /** true = servern har tagit emot (eller avvisat rapporten med 422); false = försök igen senare. */
    private fun post(body: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(REPORT_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                val token = try {
                    JalrozaApi.token
                } catch (_: Throwable) {
                    ""
                }
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Any other status, or any exception, returns false and keeps the batch queued.
            code in 200..299 || code == 422    // 422 räknas som mottagen så att samma rapport inte skickas om
        } catch (_: Throwable) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    // --- OkHttp-interceptorn --------------------------------------------------------

    /** Läser bara — rör aldrig svaret. 429/5xx och timeouts → rapport. */
    object Http : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val path = request.url.encodedPath
            // Bara den egna servern; ingen radarrapport om själva radarn fallerar.
            if (!request.url.host.endsWith("streamradar.example") || path.contains("/radar/")) {
                return chain.proceed(request)
            }
            val t = SystemClock.uptimeMillis()
            return try {
                val response = chain.proceed(request)
                val code = response.code
                // The response is still returned unchanged; only codes 429 and 500 and above are
                // reported.
                if (code == 429 || code >= 500) {
                    server(request.method, path, code.toString(), response.message)
                }
                response
            } catch (e: SocketTimeoutException) {
                // The elapsed seconds are measured from just before proceed; the exception is
                // rethrown so callers see the same failure, and other exceptions pass through with
                // no report.
                server(request.method, path, "timeout",
                    "No answer after ${(SystemClock.uptimeMillis() - t) / 1000} s")
                throw e
            }
        }
    }
}
