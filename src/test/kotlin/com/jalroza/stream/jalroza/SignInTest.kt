/*
 * Tests sign-up, log-in, forgot password, the device cap, the retry of an action started while
 * signed out, TV sign-in by pairing code and by email, and the first-run onboarding, all against
 * the StubServer under Robolectric. Each test starts the server itself, and most build
 * MainActivity before anything else. The tests then build JalrozaAuthActivity or find
 * JalrozaOnboardingFragment and drive it by typing into fields found by hint and clicking views by
 * exact text. Replies arrive off the main thread, so waits run the main looper in a loop against a
 * wall-clock deadline. Results are checked both on screen and through JalrozaApi on the server.
 */
package com.jalroza.stream.jalroza

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import com.jalroza.stream.app
import com.jalroza.stream.ui.player.GeneratorPlayer
import com.jalroza.stream.ui.settings.Globals
import com.jalroza.stream.utils.AppContextUtils.loadResult
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Unlike the visibility-filtered walk in RoomsTest, this collects hidden views too, so checks
     * that need on-screen state add isShown.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun signUpFromTheStartThenMeShowsTheName() {
        StubServer.ensureStarted()
        // Each Robolectric test gets a fresh app, so this is a first start: the onboarding shows
        // and no sign-in prompt is launched.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(first.supportFragmentManager.fragments.any { it is JalrozaOnboardingFragment })
        assertNull(shadowOf(first).nextStartedActivity)   // the onboarding asks for the account, not the prompt
        // The second build counts as a later start: no onboarding, and the sign-in screen is
        // launched instead.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()   // a later start
        assertFalse(main.supportFragmentManager.fragments.any { it is JalrozaOnboardingFragment })
        val prompt = shadowOf(main).nextStartedActivity
        assertEquals(JalrozaAuthActivity::class.java.name, prompt.component!!.className)
        // The gate's login hook launches the same sign-in screen again.
        JalrozaAuthGate.requestLogin!!.invoke()
        assertEquals(JalrozaAuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Built from the prompt's own intent, as the system would start it.
        val auth = Robolectric.buildActivity(JalrozaAuthActivity::class.java, prompt).setup().get()
        // A snapshot of the view tree taken once; the fields and buttons used below are already in
        // it.
        val all = views(auth.window.decorView)
        fun text(t: String) = all.filterIsInstance<TextView>().first { it.text.toString() == t }
        fun field(hint: String) = all.filterIsInstance<EditText>().first { it.hint == hint }
        text("Sign up").performClick()
        field("Your name").setText("Ada Viewer")
        field("you@example.com").setText("ada-${UUID.randomUUID()}@example.com")
        field("Your password").setText("secret-pw")
        field("Type it again").setText("secret-pw")
        text("Create account").performClick()
        // A 15-second real-time deadline; each round runs whatever the main looper has due.
        val until = System.currentTimeMillis() + 15_000
        while (!auth.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(auth.isFinishing)
        val me = runBlocking { JalrozaApi.get("/auth/me") }!!
        assertEquals("Ada Viewer", me.getJSONObject("user").getString("name"))
        // Signing up registered exactly one device, this one.
        assertEquals(1, me.getJSONObject("user").getJSONArray("devices").length())
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStoresNoToken() {
        StubServer.ensureStarted()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Cleared after MainActivity starts, so the sign-in screen begins signed out.
        JalrozaApi.token = ""
        val auth = Robolectric.buildActivity(JalrozaAuthActivity::class.java).setup().get()
        val all = views(auth.window.decorView)
        all.filterIsInstance<EditText>().first { it.hint == "you@example.com" }.setText("nobody-${UUID.randomUUID()}@example.com")
        all.filterIsInstance<EditText>().first { it.hint == "Your password" }.setText("wrong-pw")
        // The last view with the text "Log in" is the one clicked.
        all.filterIsInstance<TextView>().last { it.text.toString() == "Log in" }.performClick()
        val message = "These credentials do not match our records."
        val until = System.currentTimeMillis() + 15_000
        // The snapshot from above is reused, so the error has to land in a TextView that was
        // already in the tree.
        while (all.filterIsInstance<TextView>().none { it.text.toString() == message } && System.currentTimeMillis() < until) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(all.filterIsInstance<TextView>().any { it.text.toString() == message })
        assertFalse(auth.isFinishing)
        // A failed log-in leaves the token exactly empty.
        assertEquals("", JalrozaApi.token)
    }

    @Test
    fun aDeviceOverThePlansCapIsRefused() = runBlocking {
        StubServer.ensureStarted()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val ctx = CloudStreamApp.context!!
        val email = "cap-${UUID.randomUUID()}@example.com"
        JalrozaApi.post("/auth/register", mapOf("name" to "Cap", "email" to email, "password" to "secret-pw", "password_confirmation" to "secret-pw"))
        val limits = (1..3).map {
            // Each round logs in under a different device id, so the server sees three separate
            // devices.
            CloudStreamApp.setKey("jalroza_device_id", "device-$it")
            // login returns null when it succeeds, so every round is a successful log-in.
            assertEquals(null, JalrozaApi.login(email, "secret-pw"))
            JalrozaApi.registerDevice(ctx)
            JalrozaApi.lastLimit
        }
        // Devices 1 and 2 fit the plan; only the third registration reports the limit.
        assertEquals(listOf(false, false, true), limits)
    }

    // ---- part two: forgot password, the device-limit notice, retry, TV sign-in, onboarding ----

    private fun waitFor(ms: Long = 15_000, cond: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Needs an exact text match and the view, with all its ancestors, actually shown.
     */
    private fun shown(root: View, t: String) = views(root).any { it is TextView && it.text.toString() == t && it.isShown }
    /** Taps a text as a finger would: the nearest view that takes the click. */
    private fun tap(root: View, t: String) {
        // Takes the last shown match, then climbs to the first clickable ancestor, stopping at the
        // root.
        var v: View = views(root).last { it is TextView && it.text.toString() == t && it.isShown }
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
    }
    /**
     * The first EditText with that exact hint; no match throws.
     */
    private fun type(root: View, hint: String, v: String) = (views(root).first { it is EditText && it.hint == hint } as EditText).setText(v)

    /** A fresh account through the stand-in; its token, without signing this app in. */
    private fun account(email: String, pw: String = "secret-pw"): String = runBlocking {
        // Registers through the app's HTTP client directly, so JalrozaApi.token is left untouched.
        // The name is the email's part before "@".
        JSONObject(app.post("${JalrozaApi.BASE}/auth/register", json = mapOf("name" to email.substringBefore("@"), "email" to email,
            "password" to pw, "password_confirmation" to pw)).text).getString("token")
    }

    /** Fills an account's free-plan device slots from two other devices. */
    private fun fillDevices(email: String) = runBlocking {
        // Two random device ids log in and register, which uses up both free-plan slots.
        for (d in listOf("phone-a", "phone-b")) {
            CloudStreamApp.setKey("jalroza_device_id", "$d-${UUID.randomUUID()}")
            JalrozaApi.login(email, "secret-pw"); JalrozaApi.registerDevice(CloudStreamApp.context!!)
        }
        // Signed out again under a new device id, so the next log-in arrives as a third device.
        JalrozaApi.token = ""
        CloudStreamApp.setKey("jalroza_device_id", "this-${UUID.randomUUID()}")
    }

    @Test
    fun forgotPasswordAsksForTheEmailFirstThenShowsTheServersMessage() {
        StubServer.ensureStarted()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        JalrozaApi.token = ""
        val root = Robolectric.buildActivity(JalrozaAuthActivity::class.java).setup().get().window.decorView
        tap(root, "Forgot password?")
        // With the email empty, the hint appears at once, before any request, so no waiting is
        // needed.
        assertTrue(shown(root, "Enter your email above first"))
        type(root, "you@example.com", "someone@example.com")
        tap(root, "Forgot password?")
        assertTrue(waitFor { shown(root, "If that email exists, a reset link was sent.") })
    }

    @Test
    fun signingInOverThePlansDeviceCapShowsTheDeviceLimitNotice() {
        StubServer.ensureStarted()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val email = "cap-${UUID.randomUUID()}@example.com"
        account(email); fillDevices(email)
        val auth = Robolectric.buildActivity(JalrozaAuthActivity::class.java).setup().get()
        val root = auth.window.decorView
        type(root, "you@example.com", email); type(root, "Your password", "secret-pw")
        tap(root, "Log in")
        val notice = "Device limit reached. Remove a device in Settings > Account, then log in again."
        assertTrue(waitFor { ShadowToast.showedToast(notice) })
        // After the notice the sign-in screen closes rather than staying open.
        assertTrue(auth.isFinishing)
    }

    @Test
    fun playWhileSignedOutRunsOnceAfterSigningIn() {
        StubServer.ensureStarted()
        // Marks the onboarding as seen, so MainActivity opens straight to its content.
        CloudStreamApp.setKey("jalroza_onboarding_shown", "1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        JalrozaApi.token = ""
        // Consumes the first-launch prompt, so the next started activity checked below is the one
        // Play causes.
        shadowOf(main).nextStartedActivity   // the first-launch prompt
        val email = "retry-${UUID.randomUUID()}@example.com"
        account(email)
        // The player is looked up among the nav host's child fragments; null when none is open.
        fun player() = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.firstOrNull { it is GeneratorPlayer } as GeneratorPlayer?
        main.loadResult(JSONObject().put("id", "1").put("type", "movie").put("title", "The Lantern Keeper").toString(), "Jalroza", "The Lantern Keeper")
        assertTrue(waitFor { shown(main.window.decorView, "Play") })
        tap(main.window.decorView, "Play")
        // Play while signed out opens no player and launches sign-in instead.
        assertTrue(waitFor { player() == null && shadowOf(main).peekNextStartedActivity() != null })
        val auth = Robolectric.buildActivity(JalrozaAuthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        type(auth.window.decorView, "you@example.com", email); type(auth.window.decorView, "Your password", "secret-pw")
        tap(auth.window.decorView, "Log in")
        // After log-in the stashed Play runs and the player gets a link.
        assertTrue(waitFor { player()?.currentLink != null })
        // The stash is cleared once it has run.
        assertNull(JalrozaAuthGate.retry)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(waitFor { player() == null })
        // Nothing is stashed now, so this runs nothing and no player opens within 1.5 s.
        JalrozaAuthGate.runRetry()
        assertFalse(waitFor(1500) { player() != null })
        var ran = false   // a stash older than ten minutes is dropped, not run
        // 600001 ms is one ms past ten minutes.
        JalrozaAuthGate.retry = { ran = true }; JalrozaAuthGate.retryAt = System.currentTimeMillis() - 600_001
        JalrozaAuthGate.runRetry()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(ran); assertNull(JalrozaAuthGate.retry)
    }

    private fun tvSignIn(): JalrozaAuthActivity {
        StubServer.ensureStarted()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        JalrozaApi.token = ""
        // A fresh device id, so this TV counts as a new device.
        CloudStreamApp.setKey("jalroza_device_id", "tv-${UUID.randomUUID()}")
        val ui = CloudStreamApp.context!!.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // The layout is read as the app's activity starts; this test opens the sign-in screen on its own.
        val tv = Robolectric.buildActivity(JalrozaAuthActivity::class.java)
        Globals.updateTv(tv.get())
        return tv.setup().get()
    }

    /**
     * Pairing codes look like "ABC-DEF": three capitals, a dash, three capitals.
     */
    private fun code(tv: JalrozaAuthActivity): String? = views(tv.window.decorView).filterIsInstance<TextView>()
        .map { it.text.toString() }.firstOrNull { it.matches(Regex("[A-Z]{3}-[A-Z]{3}")) }

    /**
     * how is "approve" or "deny"; the phone account's token decides the TV's code.
     */
    private fun decide(token: String, code: String, how: String) = runBlocking {
        JSONObject(app.post("${JalrozaApi.BASE}/auth/pair/$how", headers = mapOf("Authorization" to "Bearer $token"),
            json = mapOf("code" to code)).text)
    }

    @Test
    fun tvPairingCodeApprovedFromAPhoneSignsTheTvIn() {
        val tv = tvSignIn()
        assertTrue(waitFor { code(tv) != null })
        val email = "tv-${UUID.randomUUID()}@example.com"
        val phone = account(email)
        // The phone's account approves the code the TV is showing at this moment.
        assertTrue(decide(phone, code(tv)!!, "approve").getBoolean("ok"))
        assertTrue(waitFor { shown(tv.window.decorView, "Signed in") })
        assertTrue(waitFor { tv.isFinishing })
        val me = runBlocking { JalrozaApi.get("/auth/me") }!!.getJSONObject("user")
        assertEquals(email, me.getString("email"))
        // Only the TV is registered, since the phone's account was created without a device.
        assertEquals(1, me.getJSONArray("devices").length())
    }

    @Test
    fun tvDeniedOrExpiredCodesMakeWayForAFreshCode() {
        val tv = tvSignIn()
        assertTrue(waitFor { code(tv) != null })
        val first = code(tv)!!
        // A denial shows its message, then a new code replaces the old one.
        decide(account("deny-${UUID.randomUUID()}@example.com"), first, "deny")
        assertTrue(waitFor { shown(tv.window.decorView, "This account can't sign in.") })
        assertTrue(waitFor { code(tv).let { it != null && it != first } })
        val second = code(tv)!!
        StubServer.reset()   // the stand-in forgets every code, as when one runs out
        assertTrue(waitFor { code(tv).let { it != null && it != second } })
        // Codes come and go without ending the sign-in screen or storing a token.
        assertFalse(tv.isFinishing)
        assertEquals("", JalrozaApi.token)
    }

    @Test
    fun tvEmailSignInOverTheDeviceCapShowsTheUpgradeScreenAndKeepsNoToken() {
        val email = "tvcap-${UUID.randomUUID()}@example.com"
        val tv = tvSignIn()
        account(email); fillDevices(email)
        val root = { tv.window.decorView }
        type(root(), "Email", email)
        // With the password empty, the prompt appears at once, before any request.
        tap(root(), "Sign in")
        assertTrue(shown(root(), "Enter your email and password"))
        type(root(), "Password", "secret-pw")
        tap(root(), "Sign in")
        // Over the cap the TV shows the upgrade screen instead of signing in.
        assertTrue(waitFor { shown(root(), "Upgrade to Premium to use this TV") })
        assertEquals("", JalrozaApi.token)
        tap(root(), "Use another account")
        // Going back brings a new pairing code and the email option again.
        assertTrue(waitFor { code(tv) != null && shown(root(), "Or use email") })
    }

    /** The onboarding the app's first start shows over its content. */
    private fun onboarding(): JalrozaOnboardingFragment = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .supportFragmentManager.fragments.first { it is JalrozaOnboardingFragment } as JalrozaOnboardingFragment

    @Test
    fun onboardingCreatesTheAccountThenThemesInterestsAndHello() {
        StubServer.ensureStarted()
        val ob = onboarding()
        val root = { ob.requireView() }
        type(root(), "you@example.com", "ob-${UUID.randomUUID()}@example.com")
        type(root(), "Password", "secret-pw")
        tap(root(), "Create account")
        assertTrue(waitFor { shown(root(), "What do you watch?") })
        // The only Cta stays disabled until at least one pick is made.
        assertFalse(views(root()).first { it is Cta }.isEnabled)
        tap(root(), "Series"); tap(root(), "Anime")
        assertTrue(shown(root(), "2 picked"))
        tap(root(), "Continue")
        // The second page depends on the first picks: Mystery and Anime are offered, Action is
        // not.
        assertTrue(shown(root(), "Mystery") && shown(root(), "Anime") && !shown(root(), "Action"))
        tap(root(), "Horror")
        tap(root(), "Save")
        assertTrue(waitFor { shown(root(), "Say hello") })
        val saved = runBlocking { JalrozaApi.get("/profile/interests") }!!.getJSONArray("interests")
        // The saved list is compared exactly, order included.
        assertEquals(listOf("Drama", "Mystery", "Anime"), (0 until saved.length()).map { saved.getString(it) })
        tap(root(), "Send")
        assertTrue(waitFor { !ob.isAdded })
        val lounge = runBlocking { JalrozaApi.get("/chat/rooms/lounge/messages") }!!.getJSONArray("messages")
        // The greeting is the last message in the lounge.
        assertEquals("Hi everyone!", lounge.getJSONObject(lounge.length() - 1).getString("body"))
    }

    @Test
    fun onboardingLoginErrorsRetryAndForgotPassword() {
        StubServer.ensureStarted()
        val email = "oblog-${UUID.randomUUID()}@example.com"
        account(email)
        val ob = onboarding()
        val root = { ob.requireView() }
        val main = ob.requireActivity()
        // Switches the onboarding from creating an account to logging in.
        tap(root(), "I already have an account")
        type(root(), "you@example.com", email)
        tap(root(), "Forgot password?")
        assertTrue(waitFor { shown(root(), "If that email exists, a reset link was sent.") })
        type(root(), "Password", "wrong-pw")
        tap(root(), "Log in")
        assertTrue(waitFor { shown(root(), "These credentials do not match our records.") })
        val go = views(root()).first { it is Cta } as Cta
        // After the error, the button is enabled again with its label restored.
        assertTrue(go.isEnabled && go.text == "Log in")
        type(root(), "Password", "secret-pw")
        tap(root(), "Log in")
        assertTrue(waitFor { !ob.isAdded })
        // Any non-empty token shows the log-in went through.
        assertNotEquals("", JalrozaApi.token)
        // Home shows the signed-in cards as the onboarding closes.
        assertTrue(waitFor { views(main.window.decorView).any { it is TextView && it.isShown && it.text.startsWith("Free in full HD") } })
    }

    @Test
    fun backClosesTheFirstRunsOnboardingToTheAppSignedOut() {
        StubServer.ensureStarted()
        val ob = onboarding()
        val main = ob.requireActivity()
        // Back on the first run closes only the onboarding, not the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(waitFor { !ob.isAdded })
        assertFalse(main.isFinishing)
        assertEquals("", JalrozaApi.token)
    }

    @Test
    fun theTvLayoutsFirstRunShowsTheTvSignIn() {
        StubServer.ensureStarted()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // In TV mode the first start skips the onboarding and launches the sign-in screen
        // directly.
        assertFalse(main.supportFragmentManager.fragments.any { it is JalrozaOnboardingFragment })
        // That screen, built from the launched intent, shows a pairing code.
        val tv = Robolectric.buildActivity(JalrozaAuthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(waitFor { code(tv) != null })
    }

    @Test
    fun onboardingSignedInStartsAtThemesAndAFailedSaveOnlyWarns() {
        StubServer.ensureStarted()
        JalrozaApi.token = account("obin-${UUID.randomUUID()}@example.com")
        val ob = onboarding()
        val root = { ob.requireView() }
        // A signed-in first run opens at the themes step, skipping account creation.
        assertTrue(shown(root(), "What do you watch?"))
        // A second tap on the same pick removes it, bringing back the empty-state prompt and the
        // disabled button.
        tap(root(), "Kids"); tap(root(), "Kids")
        assertTrue(shown(root(), "Pick one or more") && !views(root()).first { it is Cta }.isEnabled)
        tap(root(), "Live sports"); tap(root(), "Continue")
        // Dropping the token makes the save fail, and the flow still moves on.
        JalrozaApi.token = ""
        tap(root(), "Save")
        assertTrue(waitFor { shown(root(), "Say hello") })
        assertEquals("Could not save your picks. You can change them later.", ShadowToast.getTextOfLatestToast())
        // Skipping the greeting closes the onboarding.
        tap(root(), "Skip")
        assertTrue(waitFor { !ob.isAdded })
    }
}
