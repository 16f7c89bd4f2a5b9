/*
 * Runs a LAN remote-control server on a TV. start opens a TCP server socket on a free port,
 * advertises it over DNS-SD, and spawns one Client thread per connection. Each client sends
 * newline-delimited JSON, and handle accepts nothing else until a hello/PIN handshake succeeds.
 * After that, key commands go to the keys executor and other commands run on the main thread
 * against the bound GeneratorPlayer. A main-thread tick pushes a state snapshot to paired clients
 * each second, kick pulls that push forward after changes, and paired tokens persist in shared
 * preferences so a returning phone skips the PIN.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.AlertDialog
import android.app.Instrumentation
import android.content.Context
import android.media.AudioManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import com.jalroza.stream.ui.player.AudioTrack
import com.jalroza.stream.ui.player.CSPlayerEvent
import com.jalroza.stream.ui.player.GeneratorPlayer
import com.jalroza.stream.ui.player.IPlayer
import com.jalroza.stream.ui.player.PlayerEventSource
import com.jalroza.stream.ui.player.VideoTrack
import com.jalroza.stream.ui.search.SearchFragment
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object JalrozaRemoteHost {
    /**
     * Service type passed to NsdManager in register; it is public, so other code can refer to the
     * same string.
     */
    const val TYPE = "_jalroza._tcp."

    private const val PREFS = "jalroza_remote"
    /**
     * Held weakly; prefs, showPin, volume, nav and the key fallback all return early once it has
     * been cleared.
     */
    private var act: WeakReference<Activity>? = null
    /**
     * Player that run and state act on; set by bind, cleared by unbind only while it is still the
     * same instance.
     */
    private var gp: WeakReference<GeneratorPlayer>? = null
    /**
     * Stops start from opening a second server; reset on the main thread if the accept loop
     * throws, so a later start can try again.
     */
    private var started = false

    private val main = Handler(Looper.getMainLooper())
    /**
     * Key injection runs here, one press at a time in arrival order, because sendKeyDownUpSync
     * blocks and cannot be called on the main thread.
     */
    private val keys = Executors.newSingleThreadExecutor()
    /**
     * State broadcasts are written on this thread so socket writes never block the main looper.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Copy-on-write so tick can iterate while client threads add and remove themselves.
     */
    private val clients = CopyOnWriteArrayList<Client>()
    private var nsdListener: NsdManager.RegistrationListener? = null

    // One connected phone; reads newline-delimited JSON messages.
    private class Client(val sock: Socket) : Thread() {
        /**
         * Writes are synchronized on this writer because send is called both from the client's own
         * reader thread (replies) and from the io thread (state broadcasts).
         */
        private val out = OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8)

        /**
         * Set once a known token or a correct PIN is seen; until then only hello and pin messages
         * are acted on. Read by tick on the main thread.
         */
        @Volatile
        var ok = false
        /**
         * Wrong PINs from this connection alone; the third closes it.
         */
        var tries = 0
        /**
         * Set by hello only when it has at least 16 characters; saved by savePaired after a
         * correct PIN.
         */
        var token = ""

        fun send(o: JSONObject) {
            try {
                // A write failure means the peer is gone, so the client removes itself.
                synchronized(out) { out.write(o.toString()); out.write("\n"); out.flush() }
            } catch (_: Exception) {
                close()
            }
        }

        fun close() {
            // Removing first stops tick from sending here; close can run twice (send failure, then
            // end of run), and both remove and Socket.close tolerate that.
            clients.remove(this)
            try {
                sock.close()
            } catch (_: Exception) {
            }
        }

        override fun run() {
            // Added from its own thread, so a client shows up in clients only once its thread is
            // running.
            clients.add(this)
            try {
                sock.tcpNoDelay = true
                val br = sock.getInputStream().bufferedReader(Charsets.UTF_8)
                while (true) {
                    // readLine returns null at end of stream, which ends the loop and closes the
                    // client.
                    val line = br.readLine() ?: break
                    // Oversized and unparsable lines are skipped, so one bad message does not drop
                    // the connection.
                    if (line.length > 4000) continue
                    val j = try {
                        JSONObject(line)
                    } catch (_: Exception) {
                        continue
                    }
                    handle(this, j)
                }
            } catch (_: Exception) {
            }
            close()
        }
    }

    /**
     * Does nothing off TV. The activity reference is refreshed on every call, but the server
     * thread and tick start only while started is false.
     */
    fun start(a: Activity) {
        if (!JalrozaTvSignIn.isTv()) return
        act = WeakReference(a)
        if (started) return
        started = true
        val ctx = a.applicationContext
        Thread {
            try {
                // Port 0 lets the OS pick a free port, which is then advertised from the main
                // thread.
                val server = ServerSocket(0)
                main.post { register(ctx, server.localPort) }
                // Blocking accept loop with one Client thread per connection; if accept throws,
                // started is reset on the main thread.
                while (!server.isClosed) {
                    val s = server.accept()
                    Client(s).start()
                }
            } catch (_: Exception) {
                main.post { started = false }
            }
        }.start()
        // Starts the tick chain, which then reschedules itself.
        main.postDelayed(tick, 1000)
    }

    /**
     * Ignored before start. Binding a different player resets the quality choice to Auto (0),
     * while rebinding the same one keeps it.
     */
    fun bind(g: GeneratorPlayer) {
        if (!started) return
        if (gp?.get() != g) {
            gp = WeakReference(g)
            qualPick = 0
        }
        kick()
    }

    /**
     * Only the bound player can unbind, so a late unbind from an old player cannot clear a newer
     * one.
     */
    fun unbind(g: GeneratorPlayer) {
        if (gp?.get() === g) {
            gp = null
            kick()
        }
    }

    private fun tvName(): String = android.os.Build.MODEL ?: "TV"

    private fun register(ctx: Context, port: Int) {
        try {
            val mgr = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
            val info = NsdServiceInfo().apply {
                // Service name joins a fixed prefix with the device model.
                serviceName = "Jalroza ${tvName()}"
                serviceType = TYPE
                setPort(port)
            }
            val l = ServiceRegistrationListener()
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
            // Stored only after registerService returns; any exception leaves it null.
            nsdListener = l
        } catch (_: Exception) {
        }
    }

    /**
     * Null once the activity is gone; paired then returns false and savePaired does nothing.
     */
    private fun prefs() = act?.get()?.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)

    private fun paired(tok: String): Boolean =
        prefs()?.getStringSet("tokens", emptySet())?.contains(tok) == true

    private fun savePaired(tok: String) {
        val p = prefs() ?: return
        // Copied because the set returned by getStringSet must not be modified in place.
        val s = HashSet(p.getStringSet("tokens", emptySet()) ?: emptySet())
        // Over 20 stored tokens empties the set before adding, e.g. with 21 stored, saving another
        // leaves only the new one.
        if (s.size > 20) s.clear()
        s.add(tok)
        p.edit().putStringSet("tokens", s).apply()
    }

    private fun handle(c: Client, j: JSONObject) {
        when (j.optString("t")) {
            "hello" -> {
                val tok = j.optString("token")
                // Tokens shorter than 16 characters end the connection.
                if (tok.length < 16) {
                    c.close()
                    return
                }
                c.token = tok
                // A known token is accepted at once; otherwise the phone is asked for a PIN and
                // the TV shows one.
                if (paired(tok)) {
                    okReply(c)
                } else {
                    c.send(JSONObject().put("t", "pin"))
                    // Falls back to "A phone" and is cut to 40 characters for the dialog.
                    val name = j.optString("name", "A phone").take(40)
                    main.post { showPin(name) }
                }
            }

            "pin" -> {
                // Already-paired clients ignore further PINs.
                if (c.ok) return
                // Locks the object, the same lock showPin holds while creating the PIN, so checks
                // from concurrent clients see one consistent value.
                val accepted = synchronized(this) {
                    val expected = pin
                    // Rejects when no PIN is showing, the code differs, or hello never set a valid
                    // token.
                    if (expected.isEmpty() || j.optString("pin") != expected || c.token.length < 16) {
                        if (expected.isNotEmpty()) {
                            pinFails++
                            if (pinFails >= 3) {
                                pin = ""
                                main.post { hidePin() }
                                main.postDelayed({ synchronized(this) { pinFails = 0 } }, 120_000)
                            }
                        }
                        false
                    } else {
                        pin = ""
                        true
                    }
                }
                // The per-connection counter cuts a single phone off after its own third wrong
                // code.
                if (!accepted) {
                    c.tries++
                    c.send(JSONObject().put("t", "badpin"))
                    if (c.tries >= 3) c.close()
                } else {
                    // Persisted so this phone's next hello skips the PIN.
                    savePaired(c.token)
                    pin = ""
                    main.post { hidePin() }
                    okReply(c)
                }
            }

            "ping" -> if (c.ok) c.send(JSONObject().put("t", "pong"))
            else -> if (c.ok) command(j)
        }
    }

    /**
     * Marks the client paired, replies with the TV name, and pulls the next state push forward.
     */
    private fun okReply(c: Client) {
        c.ok = true
        c.send(JSONObject().put("t", "ok").put("tv", tvName()))
        kick()
    }

    /**
     * Four-digit code currently on screen, empty when none is active; written from client threads
     * and the main thread.
     */
    @Volatile
    private var pin = ""

    // Wrong codes entered for the PIN currently on screen, across all connections.
    @Volatile
    private var pinFails = 0
    private var pinDialog: AlertDialog? = null

    /**
     * Runs on the main thread. A PIN already showing is reused rather than regenerated, so a
     * second phone sees the same code; the new dialog replaces the old one.
     */
    private fun showPin(name: String) {
        val a = act?.get() ?: return
        if (a.isFinishing) return
        synchronized(this) {
            if (pinFails >= 3) return
            if (pin.isEmpty()) {
                // 1000 + nextInt(9000) always gives four digits: 0 becomes 1000, 8999 becomes
                // 9999.
                pin = (1000 + SecureRandom().nextInt(9000)).toString()
                pinFails = 0
            }
        }
        try {
            pinDialog?.dismiss()
        } catch (_: Exception) {
        }
        val dm = a.resources.displayMetrics
        val tv = TextView(a).apply {
            text = pin
            textSize = 54f
            gravity = Gravity.CENTER
            letterSpacing = 0.3f
            setTextColor(0xFFE8B84AL.toInt())
            setPadding(0, (20 * dm.density).toInt(), 0, (20 * dm.density).toInt())
        }
        val dlg = AlertDialog.Builder(a)
            .setTitle("Connect phone remote")
            .setMessage("\"$name\" wants to control this TV. Type this code on the phone.")
            .setView(tv)
            .setNegativeButton("Cancel") { _, _ -> pin = "" }
            .create()
        try {
            dlg.show()
            tvHook(dlg)
        } catch (_: Exception) {
            return
        }
        pinDialog = dlg
        // Expires this dialog after 120 s; the identity check stops a stale timer from closing a
        // newer dialog.
        main.postDelayed({
            if (pinDialog === dlg) {
                pin = ""
                hidePin()
            }
        }, 120_000)
    }

    private fun hidePin() {
        try {
            pinDialog?.dismiss()
        } catch (_: Exception) {
        }
        pinDialog = null
    }

    // Pushes the current player state to every paired client once a second.
    private val tick = object : Runnable {
        override fun run() {
            if (clients.isNotEmpty()) {
                // While clients are connected but none is paired, no state is built.
                if (clients.none { it.ok }) {
                    main.postDelayed(this, 1000)
                    return
                }
                // The snapshot is built on the main thread, where the player and fragments are
                // read; only the sending moves to io.
                val st = try {
                    state()
                } catch (_: Exception) {
                    null
                }
                if (st != null) io.execute { for (cl in clients) if (cl.ok) cl.send(st) }
            }
            main.postDelayed(this, 1000)
        }
    }

    /**
     * Drops the pending tick and posts one after 180 ms, so changes reach phones quickly and
     * several kicks in a row collapse into one push.
     */
    private fun kick() {
        main.post {
            main.removeCallbacks(tick)
            main.postDelayed(tick, 180)
        }
    }

    /**
     * Unknown names map to 0, which command treats as no key.
     */
    private fun keyCode(k: String): Int = when (k) {
        "up" -> KeyEvent.KEYCODE_DPAD_UP
        "down" -> KeyEvent.KEYCODE_DPAD_DOWN
        "left" -> KeyEvent.KEYCODE_DPAD_LEFT
        "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
        "ok" -> KeyEvent.KEYCODE_DPAD_CENTER
        "back" -> KeyEvent.KEYCODE_BACK
        else -> 0
    }

    /**
     * Tries Instrumentation first; if it throws, the down and up events are dispatched to the
     * activity on the main thread instead.
     */
    private fun press(code: Int) {
        try {
            Instrumentation().sendKeyDownUpSync(code)
        } catch (_: Exception) {
            main.post {
                val a = act?.get() ?: return@post
                try {
                    a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                } catch (_: Exception) {
                }
            }
        }
        kick()
    }

    private fun command(j: JSONObject) {
        when (val t = j.optString("t")) {
            "key" -> {
                val code = keyCode(j.optString("k"))
                // Key presses use the single keys thread, so they stay in order and off the main
                // thread.
                if (code != 0) keys.execute { press(code) }
            }

            else -> main.post {
                try {
                    run(t, j)
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun run(t: String, j: JSONObject) {
        val g = gp?.get()
        // p is null when no player is bound or its fragment is not added; next, sub and eps only
        // need g.
        val p = g?.takeIf { it.isAdded }?.player
        when (t) {
            "play" -> p?.handleEvent(CSPlayerEvent.PlayPauseToggle, PlayerEventSource.UI)
            "skip" -> p?.seekTime(j.optLong("ms"), PlayerEventSource.UI)
            "seek" -> p?.seekTo(j.optLong("ms").coerceAtLeast(0), PlayerEventSource.UI)
            "next" -> g?.nextEpisode()
            "vol" -> volume(j.optInt("d"))
            "sub" -> g?.vyRemoteSub(j.optInt("i", -1))
            "qual" -> if (p != null) quality(p, j.optInt("i"))
            "audio" -> if (p != null) audioTrack(p, j.optInt("i"))
            "home" -> home()
            "search" -> search(j.optString("q").trim().take(80))
            "eps" -> g?.showEpisodesOverlay()
        }
        kick()
    }

    private fun volume(d: Int) {
        val a = act?.get() ?: return
        val am = a.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Only the sign of d counts: positive raises, negative lowers, 0 toggles mute, one step
        // per message.
        val dir =
            if (d > 0) AudioManager.ADJUST_RAISE else if (d < 0) AudioManager.ADJUST_LOWER else AudioManager.ADJUST_TOGGLE_MUTE
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI)
    }

    private fun nav(): NavController? {
        val a = act?.get() as? FragmentActivity ?: return null
        return (a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment)?.navController
    }

    private fun home() {
        val nc = nav() ?: return
        // Pops back to home if it is in the back stack, otherwise navigates to it.
        if (!nc.popBackStack(R.id.navigation_home, false)) nc.navigate(R.id.navigation_home)
    }

    private fun search(q: String) {
        // Empty queries, after the trim and 80-character cap in run, are ignored.
        if (q.isEmpty()) return
        val nc = nav() ?: return
        MainActivity.setNextSearchQuery(q)
        nc.navigate(R.id.navigation_search, SearchFragment.newInstance(q))
    }

    /**
     * Keeps tracks with a positive height, one per height, tallest first, e.g. heights 720, 1080,
     * 720 and null give [1080, 720].
     */
    private fun vids(p: IPlayer): List<VideoTrack> =
        p.videoTracks.allVideoTracks.filter { (it.height ?: 0) > 0 }.distinctBy { it.height }
            .sortedByDescending { it.height ?: 0 }

    private fun auds(p: IPlayer): List<AudioTrack> = p.videoTracks.allAudioTracks

    /**
     * 0 means Auto and i selects vids(p)[i-1], matching the quals array in state, which starts
     * with "Auto".
     */
    private var qualPick = 0

    private fun quality(p: IPlayer, i: Int) {
        val v = vids(p)
        if (i <= 0) {
            qualPick = 0
            p.setMaxVideoSize()
        } else {
            // Indexes are 1-based because 0 is Auto; an index out of range changes nothing.
            val chosen = v.getOrNull(i - 1) ?: return
            qualPick = i
            // A missing width or height becomes Int.MAX_VALUE.
            p.setMaxVideoSize(chosen.width ?: Int.MAX_VALUE, chosen.height ?: Int.MAX_VALUE, chosen.id)
        }
    }

    private fun audioTrack(p: IPlayer, i: Int) {
        // Indexes auds directly, with no Auto entry; an index out of range is ignored.
        val au = auds(p).getOrNull(i) ?: return
        p.setPreferredAudioTrack(au.language, au.id, au.formatIndex)
    }

    /**
     * Returns mode idle when no added player exists. Otherwise vyRemoteState's fields are merged
     * first, and then mode, live info, position and track lists, which overwrite any keys with the
     * same name.
     */
    private fun state(): JSONObject {
        val j = JSONObject().put("t", "state").put("tv", tvName())
        val g = gp?.get()?.takeIf { it.isAdded }
        val p = g?.player
        if (g == null || p == null) return j.put("mode", "idle")
        try {
            val s = g.vyRemoteState()
            val ks = s.keys()
            while (ks.hasNext()) {
                val k = ks.next()
                j.put(k, s.get(k))
            }
        } catch (_: Exception) {
        }
        val live = JalrozaWatching.liveCtx
        j.put("mode", if (live != null) "live" else "vod")
        if (live != null) {
            j.put("liveId", live.id)
            j.put("title", live.title)
            if (!live.poster.isNullOrBlank()) j.put("poster", live.poster)
        }
        // A missing position or duration is sent as 0.
        j.put("pos", p.position ?: 0L).put("dur", p.duration ?: 0L).put("playing", p.getIsPlaying())
        try {
            val qArr = JSONArray()
            qArr.put("Auto")
            for (v in vids(p)) qArr.put("${v.height}p")
            j.put("quals", qArr).put("qual", qualPick)
            val cur = p.videoTracks.currentAudioTrack
            val aArr = JSONArray()
            // Stays -1 when the current audio track is unknown or not in the list.
            var ai = -1
            for ((n, au) in auds(p).withIndex()) {
                // The label falls back to the language, then to a 1-based "Track n".
                aArr.put(au.label ?: au.language ?: "Track ${n + 1}")
                if (cur != null && au.id == cur.id) ai = n
            }
            j.put("audios", aArr).put("audio", ai)
        } catch (_: Exception) {
        }
        return j
    }
}
