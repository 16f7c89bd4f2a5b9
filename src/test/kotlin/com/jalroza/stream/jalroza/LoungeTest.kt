/*
 * Tests the Lounge tab of MainActivity under Robolectric against StubServer, driving the screen by
 * its visible text and checking the server through JalrozaApi. signUp registers an account and
 * makes its token the global JalrozaApi.token, so the account signed up last is the one the app
 * runs as. asUser borrows another token for a single call and then puts the app's token back. The
 * screen helpers gather shown TextViews from the activity and every open dialog, poll by advancing
 * the main looper, and click the nearest view that takes clicks. Each test signs accounts up,
 * posts through the API, then opens the activity and acts on it.
 */
package com.jalroza.stream.jalroza

import android.content.Intent
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The Lounge tab, its message menu, profiles and friends, its extras and the home card, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoungeTest {
    /**
     * Set when a test builds its activity; the controller is kept so a test can pause and resume
     * that activity.
     */
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Every test needs the stub server running before its first request.
     */
    @Before
    fun start() { StubServer.ensureStarted() }

    /** Signs a new account up through the API and keeps its token as the app's; returns its id and token. */
    private fun signUp(name: String): Pair<Int, String> = runBlocking {
        // A random UUID in each email lets the same display name sign up again within one run.
        val r = JalrozaApi.post("/auth/register", mapOf("name" to name, "email" to "${name.lowercase()}-${UUID.randomUUID()}@example.com",
            "password" to "secret-pw", "password_confirmation" to "secret-pw"))!!
        // This global assignment makes the new account the one that every later app request and
        // every call outside asUser is made as.
        JalrozaApi.token = r.getString("token")
        // Returns the pair (id, token) from the register response.
        r.getJSONObject("user").getInt("id") to r.getString("token")
    }

    /**
     * Swaps the shared token for the call only, and restores the previous one in finally even when
     * the call throws, so the app's own account is unchanged afterwards.
     */
    private fun <T> asUser(token: String, call: suspend () -> T): T {
        val mine = JalrozaApi.token
        JalrozaApi.token = token
        return try { runBlocking { call() } } finally { JalrozaApi.token = mine }
    }

    /**
     * Posts to the lounge room as the given token with a new random client_key each time; the
     * non-null assertion fails the test if the post returns null.
     */
    private fun post(token: String, body: String) =
        asUser(token) { JalrozaApi.post("/chat/rooms/lounge/messages", mapOf("body" to body, "client_key" to UUID.randomUUID().toString())) }!!

    /**
     * Depth-first list of a view and all of its descendants, with each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Roots to search: the activity's window plus every dialog still showing, so that menus and
     * sheets are found too.
     */
    private fun roots(): List<View> = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun texts(): List<TextView> = roots().flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown }

    /**
     * Advances the main looper's clock by ms so that posted and delayed work runs, then sleeps 20
     * ms of real time so that work off the main thread can progress.
     */
    private fun idle(ms: Long = 50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); Thread.sleep(20) }

    /**
     * Polls up to 300 times. With the default idle that is 15 s of looper time and at least 6 s of
     * real sleep, and on failure the message lists every text on screen.
     */
    private fun waitFor(what: String, test: () -> Boolean) {
        repeat(300) { if (test()) return; idle() }
        throw AssertionError("never saw: $what; on screen: ${texts().map { it.text }}")
    }

    /**
     * EditText is left out so the typed input never matches. The last match in roots order is
     * taken, so a copy inside a shown dialog wins over one in the activity.
     */
    private fun find(text: String): TextView {
        waitFor(text) { texts().any { it !is EditText && it.text.toString() == text } }
        return texts().last { it !is EditText && it.text.toString() == text }
    }
    /**
     * Matches a substring of any shown text, for lines that have changing parts.
     */
    private fun shows(part: String) = waitFor(part) { texts().any { part in it.text.toString() } }
    /**
     * tap waits for the exact text, then press climbs to the first ancestor with a click listener.
     * If none has one, the cast of the decor view's parent, which is not a View, throws.
     */
    private fun tap(text: String) = press(find(text))
    /** Clicks the nearest view up from [v] that takes clicks. */
    private fun press(v: View) { var x = v; while (!x.hasOnClickListeners()) x = x.parent as View; x.performClick(); idle() }
    /**
     * Only the latest toast's text is checked.
     */
    private fun toast(part: String) = waitFor("toast $part") { ShadowToast.getTextOfLatestToast()?.contains(part) == true }

    /**
     * Builds and fully sets up a new MainActivity, switches to the Lounge tab through its bottom
     * navigation item, and takes the LoungeFragment from the navigation host's child fragments.
     */
    private fun openLounge(): LoungeFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<View>(R.id.navigation_lounge).performClick()
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        return host.childFragmentManager.fragments.first { it is LoungeFragment } as LoungeFragment
    }

    /** Texts of the views laid over the room (chip toasts, walk-ins), which animate in and out again. */
    private val added = ArrayList<String>()

    /**
     * Records the texts of each view added to the fragment's root at the moment it is added. A
     * ViewGroup keeps only one hierarchy listener, so calling this replaces any earlier one.
     */
    private fun watch(f: LoungeFragment) = (f.requireView() as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View, child: View) { added += views(child).filterIsInstance<TextView>().map { it.text.toString() } }
        override fun onChildViewRemoved(parent: View, child: View) {}
    })

    /**
     * Types into the fragment's input and taps Send, as a user would.
     */
    private fun say(f: LoungeFragment, text: String) {
        f.input.setText(text)
        tap("Send")
    }

    /**
     * Reads up to 100 lounge messages as the given account; per-viewer flags such as is_mine and
     * mentions_me are answered for that account.
     */
    private fun lounge(token: String) = asUser(token) { JalrozaApi.get("/chat/rooms/lounge/messages", mapOf("limit" to "100")) }!!
        .getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun loungeRoomShowsAuthorsSendsRepliesAndKeepsTheCooldown() {
        val (beaId, bea) = signUp("Bea")
        val first = "Hello from Bea ${UUID.randomUUID()}"
        // The token is still bea's at this point, so the card purchase and equip apply to her
        // account before she posts.
        runBlocking { JalrozaApi.post("/style/buy", mapOf("key" to "card_mint")); JalrozaApi.post("/style/equip", mapOf("card" to "card_mint")) }
        post(bea, first)
        // From here on the app runs as ada, the account made last.
        val (_, ada) = signUp("Ada")
        val f = openLounge()
        shows(first)
        assertTrue(find(first).background is BubbleDrawable)
        shows("First Words")
        val name = find("Bea")
        // 0xFFFFFFFF.toInt() is -1, opaque white, which is the colour expected for the author's
        // name on its banner.
        assertEquals(0xFFFFFFFF.toInt(), name.currentTextColor)
        assertTrue((name.parent as View).background is BannerDrawable)
        shows("Today: ")
        // Input made only of whitespace must not reach the server: after half a second, ada's
        // count of messages is unchanged.
        val before = lounge(ada).size
        say(f, "   ")
        idle(500)
        assertEquals(before, lounge(ada).size)

        // Clicking the bubble opens its menu. Reply sets the reply header, and then the author's
        // name opens her profile, where Mention is chosen.
        find(first).performClick()
        tap("Reply")
        shows("Replying to Bea")
        press(find("Bea"))
        tap("Mention")
        // Mention has already put "@Bea " into the field, so appending gives the body "@Bea
        // welcome in" that is checked below.
        f.input.append("welcome in")
        tap("Send")
        shows("↪ Bea: $first")
        assertTrue(f.input.text.isEmpty())
        // After a send, the send control shows a seconds countdown such as "12s" and is disabled.
        assertTrue(texts().any { it.text.matches(Regex("\\d+s")) && !it.isEnabled })
        // Read as bea, the last message is this reply, and mentions_me is true for her.
        val sent = lounge(bea).last()
        assertEquals("@Bea welcome in", sent.getString("body"))
        assertTrue(sent.getBoolean("mentions_me"))
        assertEquals("Ada", sent.getJSONObject("user").getString("name"))
    }

    @Test
    fun aPostInsideTheServersSlowModeWaitsItsRetryAfter() {
        val (_, ada) = signUp("Ada")
        val f = openLounge()
        // The API post from the same account comes first, so the app's own send falls inside the
        // server's slow mode.
        post(ada, "From my other phone")
        say(f, "Too soon")
        toast("Slow mode is on: wait")
        assertTrue(texts().any { it.text.matches(Regex("\\d+s")) && !it.isEnabled })
        // The refused text stays in the input, and the server holds only the API post among ada's
        // messages.
        assertEquals("Too soon", f.input.text.toString())
        assertEquals(listOf("From my other phone"), lounge(ada).filter { it.getBoolean("is_mine") }.map { it.getString("body") })
    }

    @Test
    fun messageMenuDeletesSharesGiftsReportsAndBlocks() {
        val (_, bea) = signUp("Bea")
        val hers = "Bea says ${UUID.randomUUID()}"
        post(bea, hers)
        val (_, ada) = signUp("Ada")
        val f = openLounge()
        shows(hers)
        // Ada's own message offers Delete message, and the deletion must show both on screen and
        // on the server.
        say(f, "Mine to delete")
        find("Mine to delete").performClick()
        tap("Delete message")
        toast("Message deleted")
        assertTrue(texts().none { it.text.toString() == "Mine to delete" })
        assertTrue(lounge(ada).none { it.getString("body") == "Mine to delete" })

        find(hers).performClick()
        tap("Share as card")
        // Share as card starts a chooser that wraps a PNG image intent, whose stream URI lies
        // under MediaStore's external images.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val card = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", card.type)
        assertTrue(card.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))

        find(hers).performClick()
        tap("Send a gift")
        toast("Gift sent to Bea")
        // One gift brings bea's fresh account to 60 credits.
        assertEquals(60, asUser(bea) { JalrozaApi.get("/credits") }!!.getInt("balance"))

        find(hers).performClick()
        tap("Report")
        tap("Spam")
        toast("Reported. Thank you.")

        find(hers).performClick()
        tap("Block")
        // After the block, bea's message disappears both from the screen and from the lounge as
        // read by ada.
        toast("Bea is blocked")
        assertTrue(texts().none { it.text.toString() == hers })
        assertTrue(lounge(ada).none { it.getString("body") == hers })
    }

    @Test
    fun authorsProfileSendsAFriendRequestAndFriendsDialogAcceptsIt() {
        val (_, bea) = signUp("Bea")
        post(bea, "Anyone for a rewatch?")
        val (_, ada) = signUp("Ada")
        openLounge()
        shows("Anyone for a rewatch?")
        press(find("Bea"))
        // The profile counts bea's single post and shows that she has no friends yet.
        shows("0 friends · 1 messages")
        tap("Add friend")
        toast("Request sent")
        tap("Report")
        tap("Abuse or harassment")
        toast("Reported. Thank you.")

        // The app's token switches to bea's without rebuilding the activity, so the Friends dialog
        // loads her incoming request.
        JalrozaApi.token = bea
        tap("Friends")
        shows("REQUESTS")
        tap("Accept")
        shows("FRIENDS")
        assertTrue(texts().none { it.text.toString() == "REQUESTS" })
        // The inner let holds the real check, that ada's first friend is named Bea; it then yields
        // "friends" for the outer comparison.
        assertEquals("friends", asUser(ada) { JalrozaApi.get("/friends") }!!.getJSONArray("friends").getJSONObject(0).let {
            assertEquals("Bea", it.getString("name")); "friends" })
    }

    @Test
    fun loungeExtrasChipsWalkInTakeoverAndStyleStore() {
        val (beaId, bea) = signUp("Bea")
        val (adaId, ada) = signUp("Ada")
        // The id of ada's message is kept so that bea can gift it later.
        val mine = post(ada, "Evening all").getJSONObject("message").getInt("id")
        watch(openLounge())
        shows("Evening all")
        // The chips_seen key appears once the first chip check has stored what is already earned;
        // only chips earned after that are announced.
        waitFor("chips snapshot") { activity.getSharedPreferences("jalroza_lounge", 0).contains("chips_seen") }
        // Each account posts to /friends for the other, and the Friendly chip expected below shows
        // that they become friends.
        asUser(bea) { JalrozaApi.post("/friends/$adaId", emptyMap()) }
        runBlocking { JalrozaApi.post("/friends/$beaId", emptyMap()) }
        // A pause and resume makes the app check chips again. First Words was earned by the post
        // made before the snapshot, so it must not be announced.
        controller.pause().resume()
        waitFor("chip") { "CHIP UNLOCKED" in added && "Friendly" in added }
        assertFalse("First Words" in added)

        // Signing cal up moves the global token to cal, so the next line puts ada's token back
        // before cal posts.
        val (_, cal) = signUp("Cal")
        JalrozaApi.token = ada
        post(cal, "Cal is here")
        waitFor("walk-in") { "NOW ENTERING" in added && "Cal" in added }

        find("Evening all").performClick()
        tap("Room takeover")
        tap("Take over - 100 credits")
        // Worked: a takeover costs 100 and ada holds 50, so the first attempt is refused while the
        // dialog stays open.
        toast("Not enough credits: a takeover costs 100, you have 50.")
        // One gift adds 10 credits, as the menu test shows with 50 to 60, so five gifts take ada
        // from 50 to 100.
        repeat(5) { asUser(bea) { JalrozaApi.post("/chat/messages/$mine/gift", emptyMap()) } }
        tap("Take over - 100 credits")
        shows("@Ada owns the Lounge - ")

        tap("Style")
        shows("Customize")
    }

    @Test
    fun aFirstBadgeEarnedAfterAnEmptyFirstCheckShowsItsChip() {
        val (_, ada) = signUp("Ada")
        watch(openLounge())
        // The snapshot is taken before ada has posted, so her first post afterwards earns First
        // Words as a new chip.
        waitFor("chips snapshot") { activity.getSharedPreferences("jalroza_lounge", 0).contains("chips_seen") }
        post(ada, "Hello all")
        controller.pause().resume()
        waitFor("chip") { "CHIP UNLOCKED" in added && "First Words" in added }
    }

    @Test
    fun homeCardAnswersInTheLoungeAndXHidesItThreeDays() {
        signUp("Ada")
        // A freshly built activity opens on the home tab, where the lounge card shows today's
        // prompt for ada.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shows("TODAY IN THE LOUNGE")
        shows("Say hi to the Lounge")
        tap("Answer")
        // Answer switches the bottom navigation to the Lounge tab.
        assertEquals(R.id.navigation_lounge, activity.binding!!.navView.selectedItemId)
        activity.findViewById<View>(R.id.navigation_home).performClick()
        tap("X")
        assertTrue(texts().none { it.text.toString() == "TODAY IN THE LOUNGE" })
        val until = activity.getSharedPreferences("jalroza_lounge_card", 0).getLong("hidden_until", 0)
        // 71 × 3,600,000 ms is 71 hours, one hour short of three days, so the check passes for a
        // three-day hide set a moment earlier.
        assertTrue(until > System.currentTimeMillis() + 71 * 3_600_000L)
        activity.findViewById<View>(R.id.navigation_lounge).performClick(); idle()
        // After leaving home and coming back, and a second of loading, the card must still be
        // hidden.
        activity.findViewById<View>(R.id.navigation_home).performClick(); idle(1000)
        assertFalse(texts().any { it.text.toString() == "TODAY IN THE LOUNGE" })
    }

    @Test
    fun aMentionBadgesTheLoungeTabUntilTheLoungeIsOpened() {
        val (_, bea) = signUp("Bea")
        val (adaId, _) = signUp("Ada")
        // The mentions list names ada's id, so her account gets one mention.
        asUser(bea) { JalrozaApi.post("/chat/rooms/lounge/messages", mapOf("body" to "@Ada look", "client_key" to "k-$adaId", "mentions" to listOf(adaId))) }
        // An earlier test's activity may still hold the presence loop; the app's start pings at once.
        JalrozaWatching.stopPing()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.binding!!.navView
        // The Lounge tab badge must be visible with a count of 1 for the single mention.
        waitFor("mention badge") { nav.getBadge(R.id.navigation_lounge)?.let { it.isVisible && it.number == 1 } == true }
        activity.findViewById<View>(R.id.navigation_lounge).performClick()
        waitFor("badge cleared") { nav.getBadge(R.id.navigation_lounge)?.isVisible == false }
        // The presence ping reports lounge and mentions, and after the Lounge is opened the server
        // must answer false and 0.
        waitFor("read on the server") { runBlocking { JalrozaApi.post("/presence/ping", emptyMap()) }!!.let { !it.getBoolean("lounge") && it.getInt("mentions") == 0 } }
    }
}
