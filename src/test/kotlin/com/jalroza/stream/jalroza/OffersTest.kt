/*
 * Exercises the home cards, offer popup, Gold Pass, download gate, update sheet, push
 * notifications, device and radar loops, TV dialog skin and bell inbox against StubServer. The
 * compose rule starts a MainActivity for each test, and many tests also build their own activity
 * with start. stub posts to the server's control endpoints to set a scene, and tests that change
 * the release or offer scene put it back in finally. fresh clears private once-per-process Boolean
 * flags on Kotlin objects by reflection, so that a loop or popup runs again in the shared process.
 * The text helpers search the decor views of the activity and of shown dialogs.
 */
package com.jalroza.stream.jalroza

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.MainActivity
import com.jalroza.stream.ui.player.GeneratorPlayer
import com.jalroza.stream.utils.AppContextUtils.loadResult
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** Bell and inbox, drop, offer, Gold Pass, download gate, update, push, device loop and radar, TV helpers, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OffersTest {
    /** Composition on a queued test dispatcher: a card's coroutine comes back to the main thread after its IO, as on a device. */
    @get:Rule @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.test.StandardTestDispatcher())

    /**
     * Depth-first list of a view and all of its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * The activity's window plus every dialog that is still showing.
     */
    private fun roots(a: MainActivity): List<View> =
        listOf(a.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun texts(a: MainActivity) = roots(a).flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown }

    /**
     * Hands polling to com.jalroza.stream.waitFor and returns its Boolean rather than throwing, so
     * each caller wraps it in assertTrue.
     */
    private fun waitFor(ok: () -> Boolean): Boolean = com.jalroza.stream.waitFor(400, ok)

    /**
     * Returns the first exact match, or null at once without waiting; callers poll around it.
     */
    private fun find(a: MainActivity, text: String): TextView? = texts(a).firstOrNull { it.text.toString() == text }

    /**
     * Fails with the missing text named if it never appears.
     */
    private fun tap(a: MainActivity, text: String) {
        assertTrue("no \"$text\" on screen", waitFor { find(a, text) != null })
        // A touch lands on the nearest clickable view under the text.
        generateSequence<View>(find(a, text)) { it.parent as? View }.first { it.isClickable }.performClick()
    }

    /**
     * Registers a new account and logs in, which leaves the app signed in as it; a null from login
     * means the sign-in went through. Returns the email so that stub calls can target this
     * account.
     */
    private fun signIn(): String = runBlocking {
        StubServer.ensureStarted()
        val mail = "offers-${UUID.randomUUID()}@example.com"
        JalrozaApi.post("/auth/register", mapOf("name" to "Noor Viewer", "email" to mail, "password" to "secret-pw", "password_confirmation" to "secret-pw"))
        assertNull(JalrozaApi.login(mail, "secret-pw"))
        mail
    }

    /** The stand-in's own controls (what a test may set: the published release, the offer's scene, lit Gold Pass days). */
    private fun stub(what: String, body: Map<String, Any?>) = runBlocking { com.jalroza.stream.app.post("https://control.app-portal.example/_stub/$what", json = body) }

    /**
     * The JSON data that loadResult takes to open a title page.
     */
    private fun title(id: String, type: String) = JSONObject().put("id", id).put("type", type).toString()

    /**
     * Each call builds a further activity, separate from the compose rule's own.
     */
    private fun start(): MainActivity {
        StubServer.ensureStarted()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The once-per-process guards of the start's loops, cleared so this test's start runs them. */
    private fun fresh(target: Any, field: String) =
        target.javaClass.getDeclaredField(field).apply { isAccessible = true }.setBoolean(target, false)

    @Test
    fun midnightDropOnHomeCountsDownAndWatchFreeOpensTheTitle() {
        signIn()
        // The drop is read from the server first, so the expected card line is built from its
        // title and label.
        val drop = runBlocking { JalrozaApi.get("/drop/tonight") }!!.getJSONObject("drop")
        val a = start()
        assertTrue(waitFor { texts(a).any { it.text.startsWith("Free in full HD") } })
        assertTrue(texts(a).any { it.text == "${drop.getString("title")} ${drop.getString("label")}" })
        tap(a, "▶  Watch free")
        assertTrue(waitFor { find(a, drop.getString("title")) != null && find(a, "Download") != null })
        // Free in full HD until midnight, for a free account too.
        tap(a, "Play")
        // A free account must still get the 1080 manifest from the drop until midnight.
        assertTrue(waitFor { (a.supportFragmentManager.findFragmentById(com.jalroza.stream.R.id.nav_host_fragment)!!.childFragmentManager.fragments
            .firstOrNull { it is GeneratorPlayer } as GeneratorPlayer?)?.currentLink?.url?.endsWith("/1080/manifest.mpd") == true })
    }

    @Test
    fun goldPassCardShowsTodaysProgressAndRefusesAnEarlyClaim() {
        signIn()
        compose.activity.setContentView(androidx.compose.ui.platform.ComposeView(compose.activity).apply { setContent { JalrozaGoldPassCard() } })
        // A fresh account has no lit days, so the card asks for 10 more minutes to light day 1.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Watch 10 more min today to light up day 1.").fetchSemanticsNodes().isNotEmpty() }
        val claim = runBlocking { JalrozaApi.post("/goldpass/claim", emptyMap()) }!!
        assertFalse(claim.getBoolean("ok"))
        // optInt gives 0 when reward_id is absent, so this checks that no reward was granted.
        assertEquals(0, runBlocking { JalrozaApi.get("/goldpass") }!!.optInt("reward_id", 0))
    }

    @Test
    fun goldPassAfterSevenLitDaysStartsAPremiumDay() {
        // The stub lights seven days for this account's email, which makes the card offer a
        // Premium day.
        stub("goldpass", mapOf("email" to signIn(), "days" to 7))
        compose.activity.setContentView(androidx.compose.ui.platform.ComposeView(compose.activity).apply { setContent { JalrozaGoldPassCard() } })
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Start my Premium day").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Start my Premium day").performClick()
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Premium is on for 24 hours. Enjoy!" }
    }

    @Test
    fun downloadFromTheTitlePagePaysWithCreditsThenOpensTheShopWhenShort() {
        signIn()
        val a = start()
        a.loadResult(title("1", "movie"), "Jalroza", "The Lantern Keeper")
        tap(a, "Download")
        // Worked: paying 30 leaves 20, so a new account starts with 50 credits.
        tap(a, "Pay 30 credits")
        assertTrue(waitFor { texts(a).any { it.text == "✓" } })
        assertEquals(20, runBlocking { JalrozaApi.get("/credits") }!!.getInt("balance"))

        a.loadResult(title("2", "movie"), "Jalroza", "Second")
        // A second title must not carry the first title's tick.
        assertTrue(waitFor { texts(a).none { it.text == "✓" } })
        tap(a, "Download")
        // With 20 credits, short of the 30 price, Get credits opens the jalroza_shop fragment and
        // the balance stays at 20.
        tap(a, "Get credits")
        assertTrue(waitFor { a.supportFragmentManager.findFragmentByTag("jalroza_shop") != null })
        assertEquals(20, runBlocking { JalrozaApi.get("/credits") }!!.getInt("balance"))
    }

    @Test
    fun wholeSeasonIsPremiumAndAQuoteWithoutSignInAsksToLogIn() {
        signIn()
        val a = start()
        a.loadResult(title("101", "series"), "Jalroza", "Harbor Lights")
        tap(a, "Download season")
        // Asking for a whole season brings up the Premium notice instead of a credit price.
        assertTrue(waitFor { find(a, "Whole seasons are Premium") != null })
        tap(a, "Not now")
        JalrozaApi.token = ""
        // After the token is cleared, a single download is expected to toast a request to log in
        // again.
        tap(a, "Download")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Log in again to download." })
    }

    @Test
    fun manualUpdateCheckShowsTheSheetWithWhatIsNew() {
        val a = start()
        try {
            // The stub publishes 9.9.9 with two lines of notes, and the sheet must show the
            // version, a notes line and the skip button.
            stub("release", mapOf("version" to "9.9.9", "notes" to "Faster start\nNew inbox"))
            JalrozaUpdate.check(a, manual = true)
            assertTrue(waitFor { find(a, "Jalroza 9.9.9") != null })
            assertNotNull(find(a, "New inbox"))
            assertNotNull(find(a, "Maybe later"))
        } finally {
            // Puts the published release back so that later tests find no newer version.
            stub("release", mapOf("version" to "0.1.0"))
        }
    }

    @Test
    fun upToDateSaysSoAndAForcedUpdateAsksForInstallRightsThenRejectsAForeignFile() {
        val a = start()
        JalrozaUpdate.check(a, manual = true)
        // Against the default release, a manual check reports that the app is up to date.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "You are on the latest version" })
        try {
            // A min version turns the update into a forced one, so the sheet offers no Maybe
            // later.
            stub("release", mapOf("version" to "2.0.0", "min" to "1.0.0"))
            JalrozaUpdate.check(a, manual = true)
            assertTrue(waitFor { find(a, "Jalroza 2.0.0") != null })
            assertNull(find(a, "Maybe later"))
            shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
            tap(a, "Update now")
            // generateSequence drains every started activity until null, looking for the
            // unknown-sources settings screen.
            assertTrue(generateSequence { shadowOf(a).nextStartedActivity }.any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
            shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
            tap(a, "Update now")
            // With install rights granted, the downloaded file is refused, its cached copy is
            // deleted and the sheet stays up for another try.
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Update failed: Downloaded file is not a valid update" })
            assertFalse(File(a.cacheDir, "jalroza-update.apk").exists())
            assertNotNull(find(a, "Update now"))
        } finally {
            stub("release", mapOf("version" to "0.1.0"))
        }
    }

    @Test
    fun aPushShowsItsNotificationWhoseTapNamesTheTitle() {
        val app = RuntimeEnvironment.getApplication()
        val delivery = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // The manifest must route messaging events to JalrozaPushService.
        assertTrue(app.packageManager.queryIntentServices(delivery, 0).any { it.serviceInfo.name == JalrozaPushService::class.java.name })
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Extras shaped as a delivered message: notification title and body, plus the data keys
        // channel, type and content_id.
        delivery.putExtra("gcm.notification.title", "Glass Harbor").putExtra("gcm.notification.body", "Episode 3 is out")
            .putExtra("channel", "episodes").putExtra("type", "episode").putExtra("content_id", "101")
        Robolectric.buildService(JalrozaPushService::class.java, delivery).create().startCommand(0, 1)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(waitFor { shadowOf(nm).allNotifications.isNotEmpty() })
        // A later push, a live event: the earlier notification keeps its own tap.
        Thread.sleep(5)
        // The second push copies the first but is set to the live channel and type, and both
        // notifications must stay.
        Robolectric.buildService(JalrozaPushService::class.java, Intent(delivery).putExtra("channel", "live").putExtra("type", "live")
            .putExtra("content_id", "")).create().startCommand(0, 2)
        assertTrue(waitFor { shadowOf(nm).allNotifications.size == 2 })
        val n = shadowOf(nm).allNotifications.first { it.channelId == "episodes" }
        assertEquals("episodes", n.channelId)
        assertNotNull(nm.getNotificationChannel("live"))
        assertNotNull(n.contentView)
        // The episode notification has a custom view, and its tap intent carries content_id 101.
        assertEquals("101", shadowOf(n.contentIntent).savedIntent.getStringExtra("content_id"))
        // Starting MainActivity with that saved intent must open series 101's page.
        val a = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        assertTrue(waitFor { find(a, "Harbor Lights") != null && find(a, "Download season") != null })
    }

    @Test
    fun notificationsOffAreAskedForOnceADay() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val a = start()
        // Five seconds of looper time let the start show the notifications-off prompt, which Not
        // now dismisses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        tap(a, "Not now")
        // A second prompt on the same day must show nothing.
        JalrozaPush.promptIfOff(a)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(find(a, "Notifications are off"))
    }

    @Test
    fun pushTokenSyncIsRememberedOnlyWhenTheServerRegistersIt() = runBlocking {
        val mail = signIn()
        val ctx = CloudStreamApp.context!!
        JalrozaApi.registerDevice(ctx)
        val prefs = ctx.getSharedPreferences("jalroza_push", Context.MODE_PRIVATE)
        // Removing sent forces the first sync to register the token and store the value checked
        // below.
        prefs.edit().remove("sent").commit()
        JalrozaPush.sync(ctx)
        assertTrue(prefs.getString("sent", "")!!.endsWith("|111111"))

        CloudStreamApp.setKey("notifications/live", false)
        // The live setting is turned off and the device removed on the server, then the account
        // logs in again.
        JalrozaApi.post("/device/remove", mapOf("device_id" to CloudStreamApp.getKey<String>("jalroza_device_id")))
        assertNull(JalrozaApi.login(mail, "secret-pw"))
        JalrozaPush.sync(ctx)
        // The stored value is unchanged, because a sync is only remembered when the server
        // registers the token.
        assertTrue(prefs.getString("sent", "")!!.endsWith("|111111"))
    }

    @Test
    fun deviceLoopReRegistersAForgottenDevice() {
        val mail = signIn()
        val ctx = CloudStreamApp.context!!
        runBlocking {
            JalrozaApi.registerDevice(ctx)
            JalrozaApi.post("/device/remove", mapOf("device_id" to CloudStreamApp.getKey<String>("jalroza_device_id")))
            assertNull(JalrozaApi.login(mail, "secret-pw"))
        }
        // Counts the account's devices as reported by /auth/me.
        fun devices() = runBlocking { JalrozaApi.get("/auth/me") }!!.getJSONObject("user").getJSONArray("devices").length()
        assertEquals(0, devices())
        // Clearing loopStarted lets this start run the telemetry loop, which must register the
        // device again.
        fresh(JalrozaTelemetry, "loopStarted")
        start()
        assertTrue(waitFor { devices() == 1 })
    }

    /** The radar started afresh against the stand-in; its queue file. */
    private fun radarQueue(): File {
        // Clears the started guard so that install runs again in this process, then returns the
        // queue file in filesDir.
        StubServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        fresh(JalrozaRadar, "started")
        JalrozaRadar.install(app)
        return File(app.filesDir, "jalroza_radar_queue.jsonl")
    }

    @Test
    fun radarQueuesACrashAndSendsABlankScreenReport() {
        val queue = radarQueue()
        val crash = IllegalStateException("boom")
        // The default handler after install is expected to queue the crash, and any throwable it
        // lets out is swallowed so the test can read the queue.
        try { Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), crash) } catch (_: Throwable) {}
        assertTrue(queue.readText().contains("\"kind\":\"crash\""))
        JalrozaRadar.blank("Inbox", "Inbox could not load ${UUID.randomUUID()}")
        // A blank-screen report starts a send, and the queue file must be gone once everything has
        // been sent.
        assertTrue(waitFor { !queue.exists() })
    }

    @Test
    fun radarKeepsEveryUnsentReportWhenAFullQueueTrimsDuringASend() {
        val queue = radarQueue()
        // Forty blank reports fill the queue file, one JSON object per line.
        queue.writeText((1..40).joinToString("") { """{"kind":"blank","title":"q$it"}""" + "\n" })
        // The stand-in answers under this lock: held, the first 20 stay in flight while 3 crashes push q1..q3 out of the full queue.
        val store = Class.forName("stubs.server.Store")
        synchronized(store) {
            JalrozaRadar.flush()
            // Waits until the thread named JalrozaRadarSend is inside a method named post, so the
            // batch is in flight before the crashes arrive.
            assertTrue(waitFor { Thread.getAllStackTraces().any { (t, s) -> t.name == "JalrozaRadarSend" && s.any { it.methodName == "post" } } })
            repeat(3) { JalrozaRadar.saveCrash(Thread.currentThread(), IllegalStateException("n$it")) }
        }
        assertTrue(waitFor { !queue.exists() })
        // REPORTS is read by reflection under the same lock the server answers under.
        val got = synchronized(store) { Class.forName("stubs.server.Radar").getDeclaredField("REPORTS").apply { isAccessible = true }.get(null).toString() }
        // Lists each of q1 to q40 that the server never got, and that list must be empty.
        assertEquals(listOf<String>(), (1..40).map { "q$it" }.filter { "\"title\":\"$it\"" !in got })
    }

    @Test
    fun onTvDialogsTakeTheSkinAndFocusShowsARing() {
        val ui = RuntimeEnvironment.getApplication().getSystemService(android.app.UiModeManager::class.java)
        // Robolectric reports television UI mode, so the app treats the device as a TV.
        shadowOf(ui).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
        val a = start()
        val d = androidx.appcompat.app.AlertDialog.Builder(a).setTitle("Pick").setItems(arrayOf("One", "Two"), null)
            .setPositiveButton("OK", null).show().tvReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val ok = views(d.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == "OK" }
        assertTrue(ok.background is android.graphics.drawable.GradientDrawable)
        ok.requestFocus()
        // Focus on the OK button must add a FocusRing foreground, and the list's selector must be
        // a ListRing.
        assertTrue(ok.foreground is FocusRing)
        assertTrue(views(d.window!!.decorView).filterIsInstance<android.widget.ListView>().first().selector is ListRing)
    }
    @Test
    fun offerCardOnHomeOpensThePopupAndItsButtonTheShop() {
        signIn()
        // Clearing popupDone lets the offer popup show on this start.
        fresh(JalrozaOffer, "popupDone")
        val a = start()
        assertTrue(waitFor { find(a, "TONIGHT ONLY") != null })
        assertTrue(waitFor { find(a, "No sponsor breaks") != null })
        // Maybe later closes only the popup, and the card's own Get Premium button then opens the
        // shop fragment.
        tap(a, "Maybe later")
        assertTrue(waitFor { find(a, "No sponsor breaks") == null })
        tap(a, "Get Premium")
        assertTrue(waitFor { a.supportFragmentManager.findFragmentByTag("jalroza_shop") != null })
    }

    @Test
    fun aScratchOfferHidesItsPriceUnderAFoilThatATapPeels() {
        signIn()
        // The scratch scene is set before start, so the offer loaded on this start is a scratch
        // one.
        stub("offer", mapOf("scene" to "scratch"))
        try {
            fresh(JalrozaOffer, "popupDone")
            // An earlier start's offer (two minutes' cache) is not this scene's.
            JalrozaOffer.javaClass.getDeclaredField("cache").apply { isAccessible = true }.set(JalrozaOffer, null)
            val a = start()
            assertTrue(waitFor { find(a, "TONIGHT ONLY") != null })
            tap(a, "TAP TO SCRATCH")
            // After the tap the foil's text is gone and the price is shown.
            assertTrue(waitFor { find(a, "TAP TO SCRATCH") == null && find(a, "Rs 2,999") != null })
        } finally {
            // Restores the default scene for later tests.
            stub("offer", mapOf("scene" to "midnight"))
        }
    }

    @Test
    fun afterAPurchaseHomeThanksOnceByName() {
        val mail = signIn()
        // The stub gives this account a 30-day premium plan.
        stub("plan", mapOf("email" to mail, "plan" to "premium", "days" to 30))
        // Clearing checked lets this start look for a thank-you again.
        fresh(JalrozaThanks, "checked")
        val a = start()
        // The greeting uses the first word of the registered name.
        assertTrue(waitFor { find(a, "Thank you, Noor!") != null })
        // Once shown, the server reports no thanks left, so the greeting appears once.
        assertTrue(waitFor { runBlocking { JalrozaApi.get("/thanks") }!!.isNull("thanks") })
    }

    /**
     * Each notice's body is its title followed by " body"; content_id stays null for notices
     * without a title.
     */
    private fun notify(mail: String, channel: String, title: String, type: String, contentId: String? = null) =
        stub("notify", mapOf("email" to mail, "channel" to channel, "title" to title, "body" to "$title body", "type" to type, "content_id" to contentId))

    @Test
    fun bellShowsUnreadInboxFiltersAndATappedEpisodeOpensItsTitle() {
        val mail = signIn()
        notify(mail, "social", "Sara sent you a friend request", "friend_request")
        notify(mail, "episodes", "Harbor Lights: new episode", "episode", "101")
        JalrozaWatching.stopPing()
        val a = start()
        assertTrue(waitFor { views(a.window.decorView).any { it.tag == "jalroza_bell" } })
        // The bell badge, found by tag, counts the two unread notices.
        assertTrue(waitFor { texts(a).any { it.tag == "jalroza_bell_badge" && it.text == "2" } })
        views(a.window.decorView).first { it.tag == "jalroza_bell" }.performClick()
        assertTrue(waitFor { find(a, "Harbor Lights: new episode") != null && find(a, "Sara sent you a friend request") != null })
        tap(a, "Mark all read")
        assertTrue(listOf("Harbor Lights: new episode", "Sara sent you a friend request").all { t ->
            generateSequence<View>(find(a, t)) { it.parent as? View }.first { it.isClickable }.let { (it.background as? ColorDrawable)?.color ?: 0 } == 0 })
        tap(a, "Episodes")
        // The Episodes filter leaves only the episode notice.
        assertTrue(waitFor { find(a, "Sara sent you a friend request") == null })
        // The server must report 0 unread after Mark all read.
        assertTrue(waitFor { runBlocking { JalrozaApi.get("/notifications") }!!.getInt("unread") == 0 })
        tap(a, "Harbor Lights: new episode")
        // Tapping the episode notice opens series 101's page.
        assertTrue(waitFor { find(a, "Harbor Lights") != null && find(a, "Download season") != null })
    }

    @Test
    fun anEmptyInboxIsCaughtUpAndAFailedOneSaysSo() {
        signIn()
        val a = start()
        JalrozaBell.showList(a)
        // showList opens the inbox directly, and an account with no notices sees the caught-up
        // text.
        assertTrue(waitFor { find(a, "You are all caught up.") != null })
        // With a token the server rejects, the list must show its load-error text.
        JalrozaApi.token = "1|not-a-token"
        JalrozaBell.showList(a)
        assertTrue(waitFor { find(a, "Could not load. Check your connection.") != null })
    }
}
