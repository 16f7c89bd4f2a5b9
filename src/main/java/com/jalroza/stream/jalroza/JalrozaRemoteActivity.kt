/*
 * Finds TVs advertising the remote service type over NSD, lists one connect button per TV, and
 * talks to the chosen one over a socket carrying one JSON object per line. A reader thread parses
 * each incoming line and hands it to onMessage on the UI thread, while every outgoing message goes
 * through send on a single-thread executor. The TV's replies move the screen along: "pin" shows
 * the code row, "ok" hides the list and shows the pad, and "state" updates the now-playing lines,
 * the poster and the live chat row. When the socket ends, the screen returns to the TV list.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.OutputStreamWriter
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The phone remote: finds a TV on the local network, pairs with its 4-digit code, then drives it. */
class JalrozaRemoteActivity : AppCompatActivity() {
    private val cBg = -15921905; private val cCard = -14935007; private val cGold = 0xFFE8B84A.toInt(); private val cMuted = -6052949
    /**
     * One thread runs every write, so messages leave in the order send was called and never block
     * the UI thread.
     */
    private val out = Executors.newSingleThreadExecutor()
    private var nsd: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Written by the connect thread and closed from onDestroy on the UI thread.
     */
    @Volatile private var sock: Socket? = null
    private var writer: OutputStreamWriter? = null
    /**
     * Last live room id and poster URL from a state message, kept to tell when they change.
     */
    private var liveId = ""; private var poster = ""

    private lateinit var status: TextView; private lateinit var tvList: LinearLayout
    private lateinit var pinRow: LinearLayout; private lateinit var pinInput: EditText
    private lateinit var pad: LinearLayout; private lateinit var nowTitle: TextView; private lateinit var nowPos: TextView
    private lateinit var posterView: ImageView
    private lateinit var chatBox: LinearLayout; private lateinit var chatRow: View; private lateinit var chatInput: EditText

    /**
     * Truncates rather than rounds: at density 2.625, 10 dp gives 26 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun label(s: String, size: Float = 14f, color: Int = -1) = TextView(this).apply { text = s; textSize = size; setTextColor(color) }
    private fun btn(s: String, onClick: () -> Unit) = label(s).apply {
        gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD); setPadding(dp(12), dp(10), dp(12), dp(10))
        background = GradientDrawable().apply { setColor(cCard); cornerRadius = dp(12).toFloat() }
        setOnClickListener { onClick() }
    }
    private fun row(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Zero width with weight 1 splits the row equally among the views.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(3), dp(3), dp(3), dp(3)) }) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(24), dp(16), dp(16)) }
        col.addView(label("Phone remote", 22f).apply { setTypeface(null, Typeface.BOLD) })
        status = label("Looking for a TV on this network…", 14f, cMuted)
        col.addView(status)
        tvList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(tvList)
        pinInput = EditText(this).apply { hint = "4-digit code"; setTextColor(-1); setHintTextColor(cMuted); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        // The code row stays hidden until the TV sends "pin"; Pair sends the trimmed field as
        // {"t":"pin","pin":...}.
        pinRow = row(pinInput, btn("Pair") { send(JSONObject().put("t", "pin").put("pin", pinInput.text.toString().trim())) }).apply { visibility = View.GONE }
        col.addView(pinRow)

        pad = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        posterView = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        pad.addView(posterView, LinearLayout.LayoutParams(-1, dp(120)))
        nowTitle = label("", 16f).apply { setTypeface(null, Typeface.BOLD) }; nowPos = label("", 13f, cMuted)
        pad.addView(nowTitle); pad.addView(nowPos)
        fun key(k: String) = send(JSONObject().put("t", "key").put("k", k))
        // Builds {"t": t} plus each pair, e.g. cmd("skip", "ms" to -10_000L) sends
        // {"t":"skip","ms":-10000}.
        fun cmd(t: String, vararg kv: Pair<String, Any>) = send(JSONObject().put("t", t).apply { kv.forEach { put(it.first, it.second) } })
        // Blank views fill the outer columns so ▲ sits above OK.
        pad.addView(row(View(this), btn("▲") { key("up") }, View(this)))
        pad.addView(row(btn("◀") { key("left") }, btn("OK") { key("ok") }, btn("▶") { key("right") }))
        pad.addView(row(btn("Back") { key("back") }, btn("▼") { key("down") }, btn("Home") { cmd("home") }))
        pad.addView(row(btn("-10s") { cmd("skip", "ms" to -10_000L) }, btn("Play/Pause") { cmd("play") }, btn("+10s") { cmd("skip", "ms" to 10_000L) }))
        pad.addView(row(btn("Vol -") { cmd("vol", "d" to -1) }, btn("Next") { cmd("next") }, btn("Episodes") { cmd("eps") }, btn("Vol +") { cmd("vol", "d" to 1) }))
        val search = EditText(this).apply { hint = "Search on the TV"; setTextColor(-1); setHintTextColor(cMuted) }
        pad.addView(row(search, btn("Search") { cmd("search", "q" to search.text.toString().trim()) }))
        chatBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pad.addView(chatBox)
        chatInput = EditText(this).apply { hint = "Chat with the live room"; setTextColor(-1); setHintTextColor(cMuted) }
        chatRow = row(chatInput, btn("Send") {
            val t = chatInput.text.toString().trim()
            // Sends only non-blank text while a live room is set; the field clears after
            // sendChatJob returns.
            if (t.isNotEmpty() && liveId.isNotEmpty()) lifecycleScope.launch { sendChatJob(t, liveId); chatInput.setText("") }
        }).apply { visibility = View.GONE }
        pad.addView(chatRow)
        col.addView(pad)
        setContentView(ScrollView(this).apply { setBackgroundColor(cBg); addView(col) })
        discover()
    }

    override fun onDestroy() {
        // Discovery is stopped only if it started; failures while stopping or closing are ignored.
        try { discovery?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        // Closing the socket ends the blocked readLine on the connect thread.
        try { sock?.close() } catch (_: Exception) {}
        out.shutdown()
        super.onDestroy()
    }

    private fun discover() {
        val mgr = getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        nsd = mgr
        val l = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // Types are compared without trailing dots, since a found service's type can carry
                // one; other types are ignored.
                if (info.serviceType.trimEnd('.') != JalrozaRemoteHost.TYPE.trimEnd('.')) return
                mgr.resolveService(info, object : NsdManager.ResolveListener {
                    // Resolve callbacks arrive off the UI thread, so found is posted there.
                    override fun onServiceResolved(r: NsdServiceInfo) { runOnUiThread { found(r) } }
                    override fun onResolveFailed(r: NsdServiceInfo, code: Int) {}
                })
            }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) { runOnUiThread { status.text = "Could not look for TVs ($code)" } }
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
        }
        // discovery is recorded only after discoverServices accepts the listener, so onDestroy
        // stops only a discovery that started.
        try { mgr.discoverServices(JalrozaRemoteHost.TYPE, NsdManager.PROTOCOL_DNS_SD, l); discovery = l } catch (_: Exception) {
            status.text = "Could not look for TVs"
        }
    }

    private fun found(info: NsdServiceInfo) {
        // A resolved service without a host is skipped.
        @Suppress("DEPRECATION") val host = info.host ?: return
        val name = info.serviceName.removePrefix("Jalroza ")
        // The full service name is the button's tag, so a TV resolved twice gets one button.
        if (tvList.findViewWithTag<View>(info.serviceName) != null) return
        status.text = "Pick your TV"
        tvList.addView(btn("Connect to $name") { connect(host, info.port, name) }.apply { tag = info.serviceName })
    }

    /** The phone's own token, kept so a paired TV lets it in without a code next time. */
    private fun token(): String {
        val p = getSharedPreferences("jalroza_remote_phone", MODE_PRIVATE)
        // Generated once and saved: a UUID without its four dashes, 32 hex characters, reused on
        // every later connect.
        return p.getString("token", null) ?: UUID.randomUUID().toString().replace("-", "").also { p.edit().putString("token", it).apply() }
    }

    private fun connect(host: java.net.InetAddress, port: Int, name: String) {
        status.text = "Connecting to $name…"
        // Built on the UI thread before the socket opens; Build.MODEL names the phone, with a
        // fallback text.
        val hello = JSONObject().put("t", "hello").put("token", token()).put("name", Build.MODEL ?: "A phone")
        Thread {
            try {
                val s = Socket(host, port)
                sock = s
                writer = OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8)
                // send is called only after writer is set, so the hello is the first line written.
                send(hello)
                val br = s.getInputStream().bufferedReader(Charsets.UTF_8)
                while (true) {
                    val line = br.readLine() ?: break
                    // Lines that aren't JSON are skipped; the loop ends when the TV closes the
                    // stream or a read fails.
                    val j = try { JSONObject(line) } catch (_: Exception) { continue }
                    runOnUiThread { onMessage(j) }
                }
            } catch (_: Exception) {
            }
            // Runs after any end of the connection, clean or failed, unless the activity is
            // finishing; the TV list shows again so another connect can start.
            runOnUiThread { if (!isFinishing) { status.text = "Disconnected from $name"; pad.visibility = View.GONE; pinRow.visibility = View.GONE; tvList.visibility = View.VISIBLE } }
        }.start()
    }

    private fun send(j: JSONObject) {
        out.execute {
            // With no writer yet the message is dropped; write failures are ignored.
            try { writer?.let { w -> w.write(j.toString()); w.write("\n"); w.flush() } } catch (_: Exception) {}
        }
    }

    private fun onMessage(j: JSONObject) {
        when (j.optString("t")) {
            "pin" -> { status.text = "Type the code shown on the TV"; pinRow.visibility = View.VISIBLE }
            "badpin" -> { status.text = "Wrong code, try again"; pinInput.setText("") }
            "ok" -> {
                status.text = "Connected to ${j.optString("tv")}"
                pinRow.visibility = View.GONE; tvList.visibility = View.GONE; pad.visibility = View.VISIBLE
            }
            "state" -> showState(j)
        }
    }

    private fun clock(ms: Long): String {
        // Negative times count as zero; 65,000 ms shows "01:05", and 3,725,000 ms (3,725 s) shows
        // "1:02:05".
        val s = maxOf(0L, ms) / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
    }

    private fun showState(j: JSONObject) {
        when (j.optString("mode")) {
            "idle" -> { nowTitle.text = "Nothing playing on ${j.optString("tv")}"; nowPos.text = "" }
            else -> {
                nowTitle.text = j.optString("title").ifBlank { "Playing on ${j.optString("tv")}" }
                nowPos.text = "${clock(j.optLong("pos"))} / ${clock(j.optLong("dur"))} · " + if (j.optBoolean("playing")) "Playing" else "Paused"
            }
        }
        // A live room id counts only in "live" mode; when it changes, earlier chat lines are
        // cleared, and the chat row shows only while one is set.
        val live = if (j.optString("mode") == "live") j.optString("liveId") else ""
        if (live != liveId) { liveId = live; chatBox.removeAllViews() }
        chatRow.visibility = if (liveId.isNotEmpty()) View.VISIBLE else View.GONE
        val p = j.optString("poster")
        // The poster reloads only when its URL changes, including a change to blank.
        if (p != poster) { poster = p; lifecycleScope.launch { posterView.setImageBitmap(posterBitmapLoad(p)) } }
    }

    fun addChat(msg: JSONObject) {
        // The sender comes from a nested user object when present, else a top-level name; a blank
        // name shows "?".
        val name = msg.optJSONObject("user")?.optString("name") ?: msg.optString("name")
        chatBox.addView(label("${name.ifBlank { "?" }}  ${msg.optString("body")}"))
    }

    suspend fun loadBitmap(u: String?): Bitmap? {
        if (u.isNullOrBlank() || !u.startsWith("https://")) return null
        return LivePosters.get(u)
    }
}
