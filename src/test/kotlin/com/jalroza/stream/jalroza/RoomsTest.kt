/*
 * Drives the app end to end under Robolectric against the local StubServer, covering premiere
 * night, watch-together rooms and their realtime events, and the phone remote. Before each test
 * the server is started, the app-wide realtime connection and watch session are stopped, a fresh
 * "Host" account is signed up and its token becomes JalrozaApi.token, and MainActivity is built
 * signed in. Other people are played by raw OkHttp calls that carry their own tokens. The app
 * itself is driven through its views: helpers gather every visible view of the activity and of
 * shown dialogs, advance the main looper until a text appears, and tap the nearest clickable
 * ancestor of a text.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import com.jalroza.stream.utils.AppContextUtils.loadResult
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Premiere night, watch-together rooms with their realtime events, and the phone remote, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    /**
     * Built in start for each test and built again in the remote test after TV mode is set, so the
     * view helpers always read the newest activity.
     */
    private lateinit var activity: MainActivity
    /**
     * Other accounts' requests go through this client rather than JalrozaApi, so they never read
     * or change the app's own token.
     */
    private val http = OkHttpClient()

    @Before
    fun start() {
        // Called in every test so the server runs whichever test comes first; it must run before
        // signUp below, which talks to it.
        StubServer.ensureStarted()
        // The realtime connection and the watch session are app-wide: each test starts without them.
        JalrozaWatchSession.stop(); JalrozaReverb.stop()
        // Set before the activity is built, so MainActivity starts already signed in as Host.
        JalrozaApi.token = signUp("Host")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A fresh account's token. */
    private fun signUp(name: String): String {
        // The email joins the name, with its spaces removed, to a random UUID: "Other host"
        // becomes "Otherhost-<uuid>@…", so repeated sign-ups across tests never collide. The
        // Authorization header goes out as a bare "Bearer " because the token is empty.
        val r = call("POST", "https://control.app-portal.example/api/mobile/v1/auth/register", "", JSONObject()
            .put("name", name).put("email", "${name.replace(" ", "")}-${UUID.randomUUID()}@example.com").put("password", "secret-pw")
            .put("password_confirmation", "secret-pw"))
        // An empty or missing token fails at once, and the error carries the whole reply,
        // including its _status.
        return r.optString("token").ifEmpty { throw AssertionError(r.toString()) }
    }

    /** Another person's request, with their own token. */
    private fun call(method: String, url: String, token: String, body: JSONObject? = null): JSONObject {
        // The bearer header is always sent, even with an empty token, as in signUp.
        val b = Request.Builder().url(url).header("Accept", "application/json").header("Authorization", "Bearer $token")
        // Every non-GET call sends a JSON body, an empty object when none is given, because OkHttp
        // refuses a POST without a body.
        if (method == "GET") b.get() else b.method(method, (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        // The HTTP code is added to the parsed reply under "_status" so tests can assert on it. A
        // reply body that is not JSON throws here, and use closes the response either way.
        return http.newCall(b.build()).execute().use { r -> JSONObject(r.body!!.string()).put("_status", r.code) }
    }

    /**
     * The path must start with "/", as in "/rooms/ABC123/join".
     */
    private fun rooms(method: String, path: String, token: String, body: JSONObject? = null) =
        call(method, "https://control.loungeapp.example/lounge$path", token, body)

    /**
     * Depth first, each parent before its children. An INVISIBLE or GONE view drops its whole
     * subtree, so the lists match what is on screen.
     */
    private fun views(v: View): List<View> =
        if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Every visible view: the activity's and those of the dialogs on screen. */
    private fun all(): List<View> = views(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).flatMap { d -> d.window?.decorView?.let(::views).orEmpty() }

    /**
     * The text of every visible TextView, including buttons and fields, in the same order as
     * all().
     */
    private fun texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due, then sleeps 20 real
     * ms so network and socket threads can post their results.
     */
    private fun idle(ms: Long = 50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Thread.sleep(20) }

    /**
     * Matches substrings. With the defaults, 300 rounds of idle give about 15 s of looper time
     * before it gives up.
     */
    private fun shows(text: String, tries: Int = 300): Boolean {
        repeat(tries) { idle(); if (texts().any { text in it }) return true }
        return false
    }

    /**
     * On failure, the message lists every text on screen at that moment.
     */
    private fun see(text: String, tries: Int = 300) = assertTrue("\"$text\" not shown in ${texts()}", shows(text, tries))

    /**
     * Dialog views come after the activity's views in all(), so last picks a matching text in a
     * dialog over one behind it.
     */
    private fun view(text: String): TextView {
        assertTrue("\"$text\" not shown in ${texts()}", shows(text))
        return all().filterIsInstance<TextView>().last { text in it.text.toString() }
    }

    /**
     * Does not poll: the field must already be on screen, or first throws NoSuchElementException.
     */
    private fun field(hint: String) = all().filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * Climbs from the text to the first ancestor that has a click listener, so tapping a label
     * inside a row or card clicks the row. There is no stop at the root, so the text must sit
     * inside something clickable.
     */
    private fun tap(text: String) {
        var v: View = view(text)
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * The same 300-round budget as shows. It throws with the given label, so a failure names the
     * step that stalled.
     */
    private fun until(what: String, check: () -> Boolean) {
        repeat(300) { idle(); if (check()) return }
        throw AssertionError(what)
    }

    /**
     * True only while the nav host's current destination is the player screen.
     */
    private fun onPlayer() = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.navigation_player

    @Test
    fun premiereNightFromTheHomeCardToTheCurtainCall() {
        // The server's premiere starts an hour from now, long before the hall opens, so home
        // offers a seat reservation.
        call("POST", "https://control.app-portal.example/_stub/premiere", "", JSONObject().put("starts_in", 3600))
        // Cleared so the home card fetches the new premiere instead of reusing an earlier one.
        JalrozaPremiere.cache = null
        // Leaving home and coming back makes the home screen show again, now with the cache empty.
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_browse)
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_home)
        see("PREMIERE NIGHT")
        see("seats reserved")
        tap("Reserve my seat")
        see("Seat A1 is yours")
        // The toast is checked word for word, including the 10-minute reminder.
        assertEquals("Seat A1 is yours. We'll ping you 10 minutes before.", ShadowToast.getTextOfLatestToast())

        // The hall opens: the lobby counts down, then the film starts in the player, then the curtain call.
        call("POST", "https://control.app-portal.example/_stub/premiere", "", JSONObject().put("starts_in", 2).put("length", 3))
        // Now the premiere starts in 2 s and lasts 3 s, so the lobby, the film and the curtain
        // call all follow within a few seconds.
        JalrozaPremiere.open(activity)
        // Only the host has entered, so the hall counts one.
        see("1 in the hall")
        until("the film opens in the player") { onPlayer() }
        assertTrue(JalrozaPremiere.inPremiere)
        // 600 rounds, about 30 s of looper time, because the film has to run its full length
        // before the curtain call.
        assertTrue(shows("CURTAIN CALL", 600))
        // The stars are found by content description, not text, so the first view labelled "4
        // stars" is clicked.
        all().first { it.contentDescription == "4 stars" }.performClick()
        see("★ 4.0 from 1 ratings")
        // The poll option starts at zero votes; after the tap the host's vote shows a tick.
        tap("0 votes")
        see("1 votes  ✓")
        // Leaving the curtain call ends the premiere state.
        assertTrue(!JalrozaPremiere.inPremiere)
    }

    @Test
    fun premiereOpensByStageAndRefusesWhatTheServerRefuses() {
        call("POST", "https://control.app-portal.example/_stub/premiere", "", JSONObject().put("starts_in", 3600))
        // An hour before the start, opening only points to the reservation on Home.
        JalrozaPremiere.open(activity)
        until("the reserve hint") { ShadowToast.getTextOfLatestToast()?.contains("Reserve your seat on Home.") == true }
        // Before the hall opens, entering is refused with the server's message.
        JalrozaPremiere.enter(activity)
        // The exact refusal text from the server is shown as a toast.
        until("the join refusal") { ShadowToast.getTextOfLatestToast() == "The hall opens 15 minutes before the start." }
        // The curtain call only opens once the premiere has ended.
        val id = runBlocking { JalrozaApi.get("/premiere/tonight") }!!.getJSONObject("premiere").getInt("id")
        JalrozaPremiere.curtain(activity, id)
        until("the curtain refusal") { ShadowToast.getTextOfLatestToast() == "Could not load the curtain call." }
        // No premiere tonight.
        call("POST", "https://control.app-portal.example/_stub/premiere", "", JSONObject().put("none", true))
        JalrozaPremiere.open(activity)
        until("no premiere") { ShadowToast.getTextOfLatestToast() == "No premiere right now." }
        call("POST", "https://control.app-portal.example/_stub/premiere", "", JSONObject())
    }

    @Test
    fun watchTogetherFromTheTitlePage() {
        // A second account, driven only by raw calls, plays the guest.
        val guest = signUp("Guest")
        // Opens the title page for content id "2", which the room's state must later carry.
        activity.loadResult(JSONObject().put("id", "2").put("type", "movie").put("title", "Glass Harbor").toString(), "Jalroza", "Glass Harbor")
        tap("Watch it together")
        see("Close room")
        // matches needs the whole text to be six capitals or digits, so the room code is told
        // apart from other short labels.
        val code = all().filterIsInstance<TextView>().first { it.text.matches(Regex("[A-Z0-9]{6}")) }.text.toString()
        see("● live")

        // The guest asks to join; the host hears of it in realtime and approves.
        assertEquals(202, rooms("POST", "/rooms/$code/join", guest).getInt("_status"))
        see("rt join_request")
        tap("Approve")
        // The guest's room view includes "me" only once the approval has gone through.
        until("the guest is in") { rooms("GET", "/rooms/$code", guest).has("me") }
        see("Members 2/8")
        // The room's content is the title page the room was opened from.
        assertEquals("2", rooms("GET", "/rooms/$code/state", guest).optString("content_id"))

        // Play and seek reach the guest; chat goes both ways.
        tap("▶ Play")
        // Checked on the server, as the guest would see it, rather than on the host's screen.
        until("the guest sees playback") { rooms("GET", "/rooms/$code/state", guest).optBoolean("playing") }
        field("Message the room").setText("popcorn ready")
        tap("Send")
        until("the guest reads the message") { rooms("GET", "/rooms/$code/messages", guest).toString().contains("popcorn ready") }
        // The box clears only after the send finishes, so this is awaited separately.
        until("the sent text leaves the box") { field("Message the room").text.isEmpty() }
        rooms("POST", "/rooms/$code/messages", guest, JSONObject().put("body", "hello from the sofa"))
        see("hello from the sofa")

        // The host picks a title: it opens in the host's player, and the guest's room state carries it.
        tap("Choose movie or episode")
        // The picker is an AlertDialog, so it is found through ShadowAlertDialog, not the view
        // helpers.
        until("the picker") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Items are looked up by title so a change in list order does not change which one is
        // clicked.
        val items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("The Lantern Keeper"))
        until("the host's player opens") { onPlayer() }
        // The pick replaces the title page's content "2" with "1".
        until("the guest's room carries the pick") { rooms("GET", "/rooms/$code/state", guest).optString("content_id") == "1" }
    }

    @Test
    fun joiningByCodeWaitsForTheHostAndEndsAsTheRoomEnds() {
        val host = signUp("Other host")
        // Another account owns this room, so the app's account joins as a guest.
        val code = rooms("POST", "/rooms", host, JSONObject().put("title", "Party")).getString("code")
        WatchTogetherDialog().show(activity.supportFragmentManager, "wt")
        until("the dialog") { all().any { it is EditText && it.hint == "Room code" } }
        val input = field("Room code")
        // A three-character code is refused before any request is sent.
        input.setText("AB1")
        tap("Join room")
        see("Enter the room code")
        // A well-formed code the server does not know.
        input.setText("ZZZZZZ")
        tap("Join room")
        see("Room not found")

        // A request waits until the host approves it.
        input.setText(code.lowercase())
        tap("Join room")
        see("Waiting for the host to approve...")
        // Before approval the members list holds only the host, while the app's account waits
        // under "pending".
        val me = rooms("GET", "/rooms/$code/members", host).getJSONArray("members")
        assertEquals(1, me.length())
        val pending = call("GET", "https://control.loungeapp.example/lounge/rooms/$code/members", host).getJSONArray("pending")
        // The only pending user is the app's account, and that id is reused for the kick below.
        rooms("POST", "/rooms/$code/requests/${pending.getJSONObject(0).getInt("user_id")}/approve", host)
        see("Leave")
        see(code)
        // Only the host's play reaches the room; the guest sees it.
        rooms("POST", "/rooms/$code/playback", host, JSONObject().put("action", "play").put("position_ms", 60_000))
        see("▶ Playing")
        // Removed by the host: the realtime user channel ends the room here.
        rooms("POST", "/rooms/$code/kick/${pending.getJSONObject(0).getInt("user_id")}", host)
        see("You were removed from the room")
        // The kick ends the app's watch session, not just the dialog's text.
        assertTrue(!JalrozaWatchSession.active)

        // Asking again after removal is refused; a denied request is told so.
        tap("Join room")
        see("You were removed from this room.")
        val code2 = rooms("POST", "/rooms", host).getString("code")
        input.setText(code2)
        tap("Join room")
        see("Waiting for the host to approve...")
        // The app's account id again, this time from the second room's pending list; it is reused
        // for the third room.
        val uid = rooms("GET", "/rooms/$code2/members", host).getJSONArray("pending").getJSONObject(0).getInt("user_id")
        rooms("POST", "/rooms/$code2/requests/$uid/deny", host)
        see("The host declined your request")

        // A room entered on the connection still open from the first is live too.
        val code3 = rooms("POST", "/rooms", host).getString("code")
        input.setText(code3)
        tap("Join room")
        // The app's request reaches the server before the host approves it.
        until("the request") { rooms("GET", "/rooms/$code3/members", host).getJSONArray("pending").length() == 1 }
        rooms("POST", "/rooms/$code3/requests/$uid/approve", host)
        see("● live")
    }

    @Test
    fun realtimeDeliversRoomEventsOnlyToItsMembers() {
        val host = signUp("Realtime host")
        val code = rooms("POST", "/rooms", host).getString("code")
        val events = ArrayList<String>(); val errors = ArrayList<String>()
        // Each event is recorded as "channel event body" so the checks below can compare plain
        // strings.
        val listener = object : JalrozaReverb.Listener {
            override fun onEvent(channel: String, event: String, data: JSONObject) { events.add("$channel $event ${data.optString("body")}") }
            override fun onConnected() {}
            override fun onDisconnected() {}
            override fun onError(message: String) { errors.add(message) }
        }
        JalrozaReverb.addListener(listener)
        try {
            // Not in the room: the channel is refused and its messages never arrive.
            JalrozaReverb.join(JalrozaRooms.roomChannel(code))
            until("the refusal") { errors.any { "lounge.room.$code" in it } }
            rooms("POST", "/rooms/$code/messages", host, JSONObject().put("body", "members only"))
            // 300 ms real plus 500 ms of looper time gives a wrongly delivered message time to
            // arrive before the list is checked.
            Thread.sleep(300); idle(500)
            assertTrue(events.isEmpty())
            // Once admitted, the same channel carries the room's events.
            val me = runBlocking { JalrozaRooms.join(code) }
            assertEquals(202, me.http)
            val uid = rooms("GET", "/rooms/$code/members", host).getJSONArray("pending").getJSONObject(0).getInt("user_id")
            rooms("POST", "/rooms/$code/requests/$uid/approve", host)
            // The earlier subscription was refused, so the channel is left and joined again now
            // that the account is a member.
            JalrozaReverb.leave(JalrozaRooms.roomChannel(code))
            JalrozaReverb.join(JalrozaRooms.roomChannel(code))
            // Real time for the new subscription to settle before the message is sent.
            Thread.sleep(500)
            assertTrue(runBlocking { JalrozaRooms.send(code, "welcome in") }.ok)
            until("the message event in $events $errors") { events.contains("lounge.room.$code message welcome in") }
        } finally {
            // JalrozaReverb is app-wide, so the listener is removed even on failure to keep it out
            // of later tests.
            JalrozaReverb.removeListener(listener)
        }
    }

    @Test
    fun phoneRemoteFindsPairsAndDrivesTheTv() {
        val app = activity.application
        // TV mode must be set before the activity below is built, so it starts as a TV and runs
        // the remote host.
        shadowOf(app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // An earlier test's TV already runs the host (Robolectric forgot its network registration) and may hold
        // that test's player, never destroyed: start afresh.
        for ((f, v) in listOf("started" to false, "gp" to null)) JalrozaRemoteHost::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(Context.NSD_SERVICE))
        // Describes the service the TV should register, matched by name and type.
        val offered = NsdServiceInfo().apply { serviceName = "Jalroza ${Build.MODEL}"; serviceType = JalrozaRemoteHost.TYPE }
        until("the TV offers itself") { nsd.getRegistrationListener(offered) != null }
        // The port the TV's host really listens on, taken from its registration.
        val port = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(offered))!!.port

        // The phone looks for TVs; the local network answers with the TV's service.
        val phone = Robolectric.buildActivity(JalrozaRemoteActivity::class.java).setup().get()
        // These read only the phone activity's own views, not dialogs, so TV dialogs never match.
        fun phoneTexts() = views(phone.window.decorView).filterIsInstance<TextView>()
        fun onPhone(text: String) = until("\"$text\" on the phone in ${phoneTexts().map { it.text }}") { phoneTexts().any { text in it.text.toString() } }
        fun phoneTap(text: String) { onPhone(text); phoneTexts().last { text in it.text.toString() }.performClick() }
        // Stands in for the network by telling the phone's single discovery listener that the TV's
        // service was found.
        nsd.getDiscoveryListeners(JalrozaRemoteHost.TYPE)!!.single().onServiceFound(NsdServiceInfo().apply { serviceName = offered.serviceName; serviceType = JalrozaRemoteHost.TYPE })
        val found = nsd.getResolveListeners(offered)!!.single()
        // Resolving to loopback and the TV's port makes the phone connect to the TV host in this
        // same process.
        found.onServiceResolved(NsdServiceInfo().apply { serviceName = offered.serviceName; serviceType = JalrozaRemoteHost.TYPE; host = InetAddress.getLoopbackAddress(); setPort(port) })
        phoneTap("Connect to ${Build.MODEL}")

        // Pairing: the TV shows a code; a wrong one is refused, the right one connects.
        onPhone("Type the code shown on the TV")
        // The pairing code is read from the TV's dialog: the first shown text made of exactly four
        // digits.
        val pin = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).flatMap { views(it.window!!.decorView) }
            .filterIsInstance<TextView>().map { it.text.toString() }.first { it.matches(Regex("\\d{4}")) }
        val pinField = views(phone.window.decorView).filterIsInstance<EditText>().first { it.hint == "4-digit code" }
        // Any four-digit code other than the real one will do; "1001" is used only when the real
        // one is "1000".
        pinField.setText(if (pin == "1000") "1001" else "1000")
        phoneTap("Pair")
        onPhone("Wrong code, try again")
        pinField.setText(pin)
        phoneTap("Pair")
        onPhone("Connected to ${Build.MODEL}")
        onPhone("Nothing playing on ${Build.MODEL}")
        // A successful pairing leaves the phone a saved token of at least 16 characters, which
        // later lets it reconnect without a code.
        assertTrue(phone.getSharedPreferences("jalroza_remote_phone", Context.MODE_PRIVATE).getString("token", "")!!.length >= 16)

        // Commands: a search runs on the TV, and Back returns from it.
        views(phone.window.decorView).filterIsInstance<EditText>().first { it.hint == "Search on the TV" }.setText("lantern")
        phoneTap("Search")
        // The TV's navigation is checked on the TV activity, not on the phone.
        val nav = activity.findNavController(R.id.nav_host_fragment)
        until("the TV searches") { nav.currentDestination?.id == R.id.navigation_search }
        see("The Lantern Keeper")
        phoneTap("Home")
        until("the TV is home again") { nav.currentDestination?.id == R.id.navigation_home }

        // The connection drops: the TV list shows again, and the paired phone reconnects without a code.
        (JalrozaRemoteActivity::class.java.getDeclaredField("sock").apply { isAccessible = true }.get(phone) as Socket).close()
        onPhone("Disconnected from ${Build.MODEL}")
        // The saved token is reused, so no pairing code is asked for this time.
        phoneTap("Connect to ${Build.MODEL}")
        onPhone("Connected to ${Build.MODEL}")
    }
}
