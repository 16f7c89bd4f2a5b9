/*
 * Drives MainActivity's Live tab under Robolectric against StubServer. Each test starts with an
 * empty token, may register and log in a fresh account, switches the bottom navigation to Live,
 * then taps, types and waits on shown texts. Every wait goes through the private waitFor, which
 * moves the main looper's clock and sleeps so that HTTP replies from other threads can land
 * between checks. Reminders, chat, reactions and credits are then read back from the server
 * through JalrozaApi or a raw HTTP call. The player is found as a GeneratorPlayer child of the nav
 * host fragment.
 */
package com.jalroza.stream

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.jalroza.stream.jalroza.JalrozaApi
import com.jalroza.stream.jalroza.JalrozaAuthGate
import com.jalroza.stream.jalroza.JalrozaNavBar
import com.jalroza.stream.jalroza.JalrozaPlayerSkin
import com.jalroza.stream.jalroza.JalrozaTeamArt
import com.jalroza.stream.jalroza.ShopDialog
import com.jalroza.stream.jalroza.liveCountdown
import com.jalroza.stream.jalroza.liveElapsed
import com.jalroza.stream.jalroza.liveEpoch
import com.jalroza.stream.jalroza.liveWhen
import com.jalroza.stream.ui.player.GeneratorPlayer
import com.jalroza.stream.utils.DrmExtractorLink
import com.jalroza.stream.utils.ExtractorLinkType
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Live
import stubs.server.StubServer

/** The Live tab, its live chat, reactions and score bursts, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        StubServer.ensureStarted()
        // JalrozaApi.token is static state, so a value left by an earlier test in the same process
        // would carry over; tests that need an account call signUp after this.
        JalrozaApi.token = ""
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due in that span;
     * delayed posts such as polling timers fire only when this clock moves.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Inside this class this method shadows the file-level waitFor. With 300 tries, each worth 50
     * ms of looper time plus 20 ms of real sleep, it gives up after 15 s of looper time and at
     * least 6 s of wall time.
     */
    private fun waitFor(cond: () -> Boolean): Boolean {
        repeat(300) {
            idle()
            if (cond()) return true
            // The real sleep gives worker threads time to finish network calls; idling the looper
            // alone does not advance them.
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Depth-first and parent before children, with hidden views included; callers filter on
     * isShown themselves.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * An exact match, first in tree order, among views that are shown (the view and all its
     * ancestors are visible and attached); returns null when none matches.
     */
    private fun shown(text: String) = views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text } as TextView?

    private fun shows(text: String) = waitFor { views().any { it is TextView && it !is EditText && it.isShown && text in it.text.toString() } }

    private fun tap(text: String) {
        // Fails with the text itself as the message when no shown TextView matches within the
        // wait.
        assertTrue(text, waitFor { shown(text) != null })
        var v: View = shown(text)!!
        // Climbs to the nearest ancestor that has a click listener, because a card often takes the
        // click rather than its label.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private fun signUp(): String {
        // nanoTime gives every run its own address, so registering never collides with an account
        // from an earlier run against the same server.
        val mail = "fan${System.nanoTime()}@example.com"
        runBlocking {
            JalrozaApi.post("/auth/register", mapOf("name" to "Fan", "email" to mail, "password" to "secret-pass", "password_confirmation" to "secret-pass"))
            // The chat test keeps the token after one signUp and then signs up again, which relies
            // on each login replacing JalrozaApi.token.
            JalrozaApi.login(mail, "secret-pass")
        }
        return mail
    }

    /**
     * Setting selectedItemId goes through the navigation view's selection handling, as a user tap
     * would.
     */
    private fun openLive() { activity.binding!!.navView.selectedItemId = R.id.navigation_live }

    /**
     * The player lives in the nav host's child fragment manager, not the activity's; the result is
     * null when no player is open.
     */
    private fun player() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.firstOrNull { it is GeneratorPlayer } as GeneratorPlayer?

    /** Taps a card of the player's live rail, showing the chrome (and so the rail) again when it hid. */
    private fun railTap(text: String) {
        assertTrue(text, waitFor {
            // Tapping the player holder brings the chrome back. This runs on every try, so the
            // rail returns each time it hides again during the wait.
            if (views().first { it.id == R.id.bottom_player_bar }.visibility != View.VISIBLE) views().first { it.id == R.id.player_holder }.performClick()
            shown(text) != null
        })
        tap(text)
    }

    /**
     * Only the latest toast is compared, so a toast replaced by another before a check cannot be
     * matched.
     */
    private fun toasted(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.toString() == text }

    @Test
    fun liveTabListsLiveUpcomingAndFinishedWithPostersAndTheBarsLiveMark() {
        // Cleared first, so the later assertion shows that loading the tab is what set the flag.
        JalrozaNavBar.liveNow = false
        openLive()
        assertTrue(shows("Harbor Hawks vs Valley Kings"))
        assertTrue(shows("Live "))
        assertTrue(shows("COMING UP"))
        assertTrue(shows("Ironbridge FC vs Millbrook United"))
        // shows matches substrings, so any countdown label that begins with "in 1h" passes.
        assertTrue(shows("in 1h"))
        assertTrue(shows("FINISHED"))
        assertTrue(shows("Desert Owls vs Harbor Hawks"))
        assertTrue(JalrozaNavBar.liveNow)
        // At least one shown ImageView must hold a drawable, meaning a poster has loaded.
        assertTrue(waitFor { views().filterIsInstance<ImageView>().any { it.isShown && it.drawable != null } })
        assertEquals(R.id.navigation_live, activity.binding!!.navView.selectedItemId)
    }

    @Test
    fun remindMeTogglesAndListsTheReminder() {
        signUp()
        openLive()
        tap("Remind me")
        assertTrue(shows("✓ Reminder set"))
        assertTrue(shows("YOUR REMINDERS"))
        val ids = runBlocking { JalrozaApi.get("/live/reminders") }!!.getJSONArray("ids")
        // The first "Remind me" on screen belongs to the event with id 2.
        assertEquals(2, ids.getInt(0))
        tap("✓ Reminder set")
        assertTrue(shows("Remind me"))
        // Tapping the set label again removes the reminder on the server too, so the id list comes
        // back empty.
        assertEquals(0, runBlocking { JalrozaApi.get("/live/reminders") }!!.getJSONArray("ids").length())
    }

    @Test
    fun remindMeSignedOutAsksForSignIn() {
        var asked = false
        val signIn = JalrozaAuthGate.requestLogin
        // The handler is replaced with a recorder and restored in finally, so later tests get the
        // saved handler back even when an assertion fails.
        JalrozaAuthGate.requestLogin = { asked = true }
        try {
            openLive()
            tap("Remind me")
            assertTrue(asked)
            // The label stays "Remind me", so nothing was set while signed out.
            assertTrue(shows("Remind me"))
        } finally {
            JalrozaAuthGate.requestLogin = signIn
        }
    }

    @Test
    fun watchPlaysDashWithClearKeyFeedAndTheRailSwitchesChannel() {
        signUp()
        openLive()
        tap("▶ Watch")
        assertTrue(waitFor { player()?.currentLink != null })
        val link = player()!!.currentLink!!
        assertEquals(ExtractorLinkType.DASH, link.type)
        // A plain watch opens the 720 manifest; the HD test expects 1080 after an unlock.
        assertTrue(link.url, link.url.endsWith("/720/manifest.mpd"))
        assertEquals(1, JalrozaPlayerSkin.liveId)
        // Reads GeneratorPlayer's private links field by reflection, so renaming that field breaks
        // this test only at run time.
        val feeds = player()!!.javaClass.getDeclaredField("links").apply { isAccessible = true }.get(player()) as List<*>
        // Only the lengths of kid and key are checked, not their values.
        assertTrue(feeds.any { it is DrmExtractorLink && it.kid!!.length == 32 && it.key!!.length == 32 })
        // The rail of the other live events: the one without feeds, then another match.
        railTap("Millbrook United vs Ironbridge FC")
        assertTrue(toasted("No playable stream."))
        // Kept for the identity check below.
        val before = player()
        railTap("Valley Kings vs Desert Owls")
        // Switching channel must create a new GeneratorPlayer instance, so the check uses !==
        // rather than equality.
        assertTrue(waitFor { player() != null && player() !== before && player()!!.currentLink != null })
        assertEquals(5, JalrozaPlayerSkin.liveId)
    }

    @Test
    fun liveEventWithoutFeedsSaysNoPlayableStream() {
        signUp()
        openLive()
        assertTrue(shows("Millbrook United vs Ironbridge FC"))
        val card = shown("Millbrook United vs Ironbridge FC")!!.parent as ViewGroup
        (0 until card.childCount).map { card.getChildAt(it) }.first { it is TextView && it.text.toString() == "▶ Watch" }.performClick()
        assertTrue(toasted("No playable stream."))
        assertNull(player())
    }

    @Test
    fun unlockHdChargesThenSaysAlreadyOwnedThenSendsToTheShop() {
        activity.onBackPressedDispatcher.onBackPressed()   // closes the first run's onboarding
        signUp()
        openLive()
        // The unlock costs 30 and the toast reports 20 left, so the new account is expected to
        // start with 50 credits.
        tap("HD · 30 credits")
        assertTrue(toasted("HD unlocked for 30 credits. 20 left."))
        // After the unlock the player opens the 1080 manifest instead of the 720 one.
        assertTrue(waitFor { player()?.currentLink?.url?.endsWith("/1080/manifest.mpd") == true })
        activity.onBackPressedDispatcher.onBackPressed()
        // HD is owned now: the button is gone; the server answers "already" to a second unlock.
        assertTrue(shows("Harbor Hawks vs Valley Kings"))
        assertTrue(waitFor { shown("HD · 30 credits") == null })
        // The unlock is sent with dry set to false, and the server answers with already set to
        // true.
        assertTrue(runBlocking { JalrozaApi.post("/live/1/hd", mapOf("dry" to false)) }!!.getBoolean("already"))
        // 20 credits left: the next match's HD is too dear, so the shop opens.
        tap("Valley Kings vs Desert Owls")
        tap("HD · 30 credits")
        // 20 is less than the 30 the unlock needs, so the charge is refused and no player opens.
        assertTrue(toasted("Not enough credits: HD costs 30, you have 20."))
        assertTrue(waitFor { activity.supportFragmentManager.findFragmentByTag("jalroza_shop") is ShopDialog })
        assertNull(player())
    }

    @Test
    fun liveChatPollsSendsTypesPicksASideAndReacts() {
        signUp()
        // The first account posts the message; client_key is unique per run because of nanoTime.
        runBlocking { JalrozaApi.post("/chat/rooms/live-1/messages", mapOf("body" to "Come on Hawks", "client_key" to "k${System.nanoTime()}")) }
        val other = JalrozaApi.token
        signUp()
        openLive()
        assertTrue(shows("Come on Hawks"))
        val input = views().first { it is EditText && it.hint == "Say something" } as EditText
        input.setText("What a catch")
        // Who types, as the other fan sees it.
        fun typing() = JSONObject((URL(JalrozaApi.BASE + "/chat/rooms/live-1/messages").openConnection() as HttpURLConnection)
            .apply { setRequestProperty("Authorization", "Bearer $other") }.inputStream.bufferedReader().readText()).getJSONArray("typing")
        // Putting text in the input reports typing to the server, so the first account sees
        // exactly one typer.
        assertTrue(waitFor { typing().length() == 1 })
        tap("Send")
        assertTrue(shows("What a catch"))
        assertEquals("", input.text.toString())
        // Sending clears both the input and the server's typing entry.
        assertEquals(0, typing().length())
        views().first { it.contentDescription == "Side with Harbor Hawks" }.performClick()
        assertTrue(waitFor { views().any { it.background is JalrozaTeamArt } })
        // Taking the Harbor Hawks side is stored on the server as HAW.
        assertEquals("HAW", runBlocking { JalrozaApi.get("/chat/rooms/live-1/messages") }!!.getString("side"))
        val row = shown("Come on Hawks")!!.parent as ViewGroup
        views(row).first { it is TextView && it.text.toString() == "👍" }.performClick()
        // This is checked without waiting, so the count must show on the row as soon as the click
        // happens.
        assertTrue(views(row).any { it is TextView && it.text.toString() == "👍 1" })
        fun likes() = runBlocking { JalrozaApi.get("/chat/rooms/live-1/messages") }!!.getJSONArray("messages").let { m ->
            (0 until m.length()).map { m.getJSONObject(it) }.first { it.getString("body") == "Come on Hawks" }.getJSONObject("reactions").optInt("👍")
        }
        // The server's count for the message is polled until it reaches 1.
        assertTrue(waitFor { likes() == 1 })
        // The side's emotes stay with its match: one without a side shows the stock glyphs.
        assertTrue(shown("🦅") != null)
        tap("Millbrook United vs Ironbridge FC")
        assertTrue(waitFor { views().any { it.isShown && it.contentDescription == "Side with Ironbridge FC" } })
        assertNull(shown("🦅"))
    }

    @Test
    fun liveChatShowsTheServersRefusalInTheBanner() {
        signUp()
        openLive()
        assertTrue(shows("LIVE CHAT"))
        val input = views().first { it is EditText && it.hint == "Say something" } as EditText
        input.setText("x".repeat(501))
        tap("Send")
        assertTrue(shows("The body may not be greater than 500 characters."))
        assertEquals(501, input.text.length)
        assertTrue(shows("Send"))
    }

    @Test
    fun crowdReactionsCountAndScoreBurstsOnlyForNewBalls() {
        // The wicket is bowled before the tab opens, so it is already in the feed when polling
        // starts.
        Live.bowl(1, "HAW", "Ray to Moss, OUT caught", "wicket")
        signUp()
        openLive()
        assertTrue(shows("WATCHING"))
        views().first { it.contentDescription == "fire reaction" }.performClick()
        // The check uses >= because earlier tests on the same server may already have added fire
        // reactions.
        assertTrue(waitFor { runBlocking { JalrozaApi.get("/live/1/pulse") }!!.getJSONObject("counts").getInt("fire") >= 1 })
        // The wicket came before the panel: the first poll only seeds, so no burst for it.
        idle(1000)
        assertFalse(views().any { it is TextView && it.text.toString() == "WICKET!" })
        Live.bowl(1, "VAL", "Moss to Ray, SIX over long on", "six")
        assertTrue(shows("SIX!"))
        // The ball text "Moss to Ray, SIX over long on" is expected as "VAL - Moss to Ray": the
        // side, then the text up to the comma.
        assertTrue(shows("VAL - Moss to Ray"))
        // Another event re-renders the tab while the burst shows: the card goes with its panel.
        tap("Millbrook United vs Ironbridge FC")
        idle(3000)
        // After 3 s of looper time on another event, no SIX! card may remain in the tree, shown or
        // not.
        assertFalse(views().any { it is TextView && it.text.toString() == "SIX!" })
    }

    @Test
    fun timeLabelsReadOnlyTheServersOffsetTimes() {
        // With a +01:00 offset, 20:15 local time is 19:15 UTC on that day, which is 1718565300000
        // ms.
        assertEquals(1718565300000L, liveEpoch("2024-06-16T20:15:00+01:00"))
        // A Z suffix is rejected and gives null, although it names the same instant.
        assertNull(liveEpoch("2024-06-16T19:15:00Z"))
        // An offset time with fractional seconds gives an empty label.
        assertEquals("", liveWhen("2024-06-16T19:15:00.000+00:00"))
        val now = System.currentTimeMillis()
        // The stand-in's form: the offset always as +HH:MM, never Z.
        fun iso(ms: Long) = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
        // 30 s ahead reads "starting". At 2 h plus 30 s ahead, the leftover 30 s is dropped,
        // giving "in 2h 0m".
        assertEquals("starting", liveCountdown(iso(now + 30_000)))
        assertEquals("in 2h 0m", liveCountdown(iso(now + 2 * 3_600_000 + 30_000)))
        // A start 60 s in the future still reads "just started". A start 65 min and 1 s ago reads
        // "Live 1h 5m".
        assertEquals("just started", liveElapsed(iso(now + 60_000)))
        assertEquals("Live 1h 5m", liveElapsed(iso(now - 65 * 60_000 - 1000)))
    }

    @Test
    fun homeLiveRowCardOpensTheLiveTabOnThatEvent() {
        // The card is tapped on the Home live row, before the Live tab has been opened.
        tap("Valley Kings vs Desert Owls")
        assertTrue(waitFor { activity.binding!!.navView.selectedItemId == R.id.navigation_live })
        // The hot card (first on the tab, with the chat) is that event.
        assertTrue(waitFor { views().filterIsInstance<TextView>().firstOrNull { it.isShown && " vs " in it.text }?.text == "Valley Kings vs Desert Owls" })
        assertTrue(shows("LIVE CHAT"))
    }
}
