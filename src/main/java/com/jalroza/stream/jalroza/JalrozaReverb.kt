/*
 * Keeps one websocket to the realtime server while any channel is joined, sending subscribe and
 * unsubscribe messages for the set of joined channels. join opens the socket when none exists;
 * once the server confirms the connection, every joined channel is subscribed, and app events are
 * posted to each listener on the main thread. State changes happen under the object's lock, and a
 * socket that closes or fails is forgotten and reopened three seconds later if channels remain.
 */
package com.jalroza.stream.jalroza

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The lounge's realtime channels (a Reverb server, Pusher protocol over a websocket): room and user
 * channels are joined by name, and their events go to every listener on the main thread.
 */
object JalrozaReverb {
    interface Listener {
        fun onEvent(channel: String, event: String, data: JSONObject)
        fun onConnected()
        fun onDisconnected()
        fun onError(message: String)
    }

    private const val URL = "wss://control.loungeapp.example:8080/app/lounge?protocol=7"
    /**
     * OkHttp pings every 30 s and fails the socket when a pong doesn't come back.
     */
    private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Joined channels in join order, read and changed only under the object's lock.
     */
    private val channels = LinkedHashSet<String>()
    /**
     * Set from connect until the socket drops or stop runs, including before the server confirms
     * the connection.
     */
    private var ws: WebSocket? = null
    private var connected = false

    fun addListener(l: Listener) { if (!listeners.contains(l)) listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    @Synchronized fun join(channel: String) {
        // Joining a channel already joined does nothing.
        if (!channels.add(channel)) return
        // Before confirmation the channel waits in the set for the connection handler; connect
        // returns at once if a socket is already pending.
        if (connected) subscribe(channel, true) else connect()
    }

    @Synchronized fun leave(channel: String) {
        // Unsubscribe goes out only on a confirmed connection; otherwise dropping the name
        // suffices, since only names in the set get subscribed.
        if (channels.remove(channel) && connected) subscribe(channel, false)
    }

    /** Closes the connection and forgets every channel. */
    @Synchronized fun stop() {
        channels.clear()
        connected = false
        // Clearing ws under the lock makes the later close callback a no-op, so no reconnect
        // follows.
        ws?.close(1000, null)
        ws = null
    }

    private fun subscribe(channel: String, on: Boolean) {
        ws?.send(JSONObject().put("event", if (on) "pusher:subscribe" else "pusher:unsubscribe")
            .put("data", JSONObject().put("channel", channel)).toString())
    }

    private fun connect() {
        if (ws != null) return
        // The bearer token is read when each socket opens.
        val req = Request.Builder().url(URL).header("Authorization", "Bearer ${JalrozaApi.token}").build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val j = try { JSONObject(text) } catch (_: Exception) { return }
                val event = j.optString("event")
                val raw = j.opt("data")
                // data may come as an object or as a JSON-encoded string; both become a
                // JSONObject, and anything unparseable an empty one.
                val data = raw as? JSONObject ?: try { JSONObject(raw?.toString() ?: "{}") } catch (_: Exception) { JSONObject() }
                when (event) {
                    "pusher:connection_established" -> {
                        synchronized(this@JalrozaReverb) {
                            // Messages from a replaced or stopped socket are ignored.
                            if (ws !== webSocket) return
                            connected = true
                            channels.forEach { subscribe(it, true) }
                        }
                        main.post { listeners.forEach { it.onConnected() } }
                    }
                    // A channel joined on an already open connection is live once its subscription succeeds.
                    "pusher_internal:subscription_succeeded" -> main.post { listeners.forEach { it.onConnected() } }
                    "pusher:ping" -> webSocket.send(JSONObject().put("event", "pusher:pong").toString())
                    "pusher:error", "pusher:subscription_error" ->
                        main.post { listeners.forEach { it.onError(data.optString("message", event)) } }
                    else -> if (!event.startsWith("pusher")) {
                        // Events not prefixed "pusher" are app events; their channel comes from
                        // the envelope.
                        val ch = j.optString("channel")
                        main.post { listeners.forEach { it.onEvent(ch, event, data) } }
                    }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, null)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                dropped(webSocket, t.message ?: "Realtime connection failed")
        })
    }

    /** A dropped connection reconnects in 3 s while any channel is joined. */
    private fun dropped(webSocket: WebSocket, error: String?) {
        synchronized(this) {
            // Sockets already replaced or cleared by stop are ignored.
            if (ws !== webSocket) return
            ws = null; connected = false
        }
        main.post {
            if (error != null) listeners.forEach { it.onError(error) }
            listeners.forEach { it.onDisconnected() }
        }
        // The retry checks channels again under the lock, so a stop within the 3 s cancels it.
        main.postDelayed({ synchronized(this) { if (channels.isNotEmpty()) connect() } }, 3000)
    }
}
