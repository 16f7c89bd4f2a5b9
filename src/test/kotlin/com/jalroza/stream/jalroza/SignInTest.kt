package com.jalroza.stream.jalroza

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.MainActivity
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun signUpFromTheStartThenMeShowsTheName() {
        StubServer.ensureStarted()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prompt = shadowOf(main).nextStartedActivity
        assertEquals(JalrozaAuthActivity::class.java.name, prompt.component!!.className)
        JalrozaAuthGate.requestLogin!!.invoke()
        assertEquals(JalrozaAuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val auth = Robolectric.buildActivity(JalrozaAuthActivity::class.java, prompt).setup().get()
        val all = views(auth.window.decorView)
        fun text(t: String) = all.filterIsInstance<TextView>().first { it.text.toString() == t }
        fun field(hint: String) = all.filterIsInstance<EditText>().first { it.hint == hint }
        text("Sign up").performClick()
        field("Your name").setText("Ada Viewer")
        field("you@example.com").setText("ada-${UUID.randomUUID()}@example.com")
        field("Your password").setText("secret-pw")
        field("Type it again").setText("secret-pw")
        text("Create account").performClick()
        val until = System.currentTimeMillis() + 15_000
        while (!auth.isFinishing && System.currentTimeMillis() < until) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(auth.isFinishing)
        val me = runBlocking { JalrozaApi.get("/auth/me") }!!
        assertEquals("Ada Viewer", me.getJSONObject("user").getString("name"))
        assertEquals(1, me.getJSONObject("user").getJSONArray("devices").length())
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStoresNoToken() {
        StubServer.ensureStarted()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        JalrozaApi.token = ""
        val auth = Robolectric.buildActivity(JalrozaAuthActivity::class.java).setup().get()
        val all = views(auth.window.decorView)
        all.filterIsInstance<EditText>().first { it.hint == "you@example.com" }.setText("nobody-${UUID.randomUUID()}@example.com")
        all.filterIsInstance<EditText>().first { it.hint == "Your password" }.setText("wrong-pw")
        all.filterIsInstance<TextView>().last { it.text.toString() == "Log in" }.performClick()
        val message = "These credentials do not match our records."
        val until = System.currentTimeMillis() + 15_000
        while (all.filterIsInstance<TextView>().none { it.text.toString() == message } && System.currentTimeMillis() < until) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(all.filterIsInstance<TextView>().any { it.text.toString() == message })
        assertFalse(auth.isFinishing)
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
            CloudStreamApp.setKey("jalroza_device_id", "device-$it")
            assertEquals(null, JalrozaApi.login(email, "secret-pw"))
            JalrozaApi.registerDevice(ctx)
            JalrozaApi.lastLimit
        }
        assertEquals(listOf(false, false, true), limits)
    }
}
