/*
 * Opens a movie's result page through loadResult, taps its Play button and inspects what
 * GeneratorPlayer loads. The signed-in test checks the DASH link and the labels in the sources
 * dialog. The signed-out test swaps JalrozaAuthGate.requestLogin for a recorder and expects no
 * player fragment. Here waitFor is the file-level helper, which idles the main looper between
 * tries.
 */
package com.jalroza.stream

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.jalroza.stream.jalroza.JalrozaApi
import com.jalroza.stream.jalroza.JalrozaAuthGate
import com.jalroza.stream.ui.player.GeneratorPlayer
import com.jalroza.stream.utils.AppContextUtils.loadResult
import com.jalroza.stream.utils.ExtractorLinkType
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

/** Playing a title from its page, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        StubServer.ensureStarted()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun player() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.firstOrNull { it is GeneratorPlayer } as GeneratorPlayer?

    private fun playMovie(id: String = "1", title: String = "The Lantern Keeper") {
        // The result url is a JSON object holding id, type and title, passed to loadResult with
        // "Jalroza" as the api name.
        val url = JSONObject().put("id", id).put("type", "movie").put("title", title).toString()
        activity.loadResult(url, "Jalroza", title)
        // Play must also be shown, so a hidden Play elsewhere in the tree is not tapped.
        fun play() = views(activity.window.decorView).firstOrNull { it is TextView && it.text.toString() == "Play" && it.isShown }
        assertTrue(waitFor { play() != null })
        play()!!.performClick()
    }

    @Test
    fun signedInPlaysTheProvidersDashSourceAndLabelsTheLockedOne() {
        val mail = "viewer${System.nanoTime()}@example.com"
        runBlocking {
            JalrozaApi.post("/auth/register", mapOf("name" to "Viewer", "email" to mail,
                "password" to "secret-pass", "password_confirmation" to "secret-pass"))
            JalrozaApi.login(mail, "secret-pass")
        }
        // Tonight's drop plays in full HD for everyone, so the lock shows on another title.
        val drop = runBlocking { JalrozaApi.get("/drop/tonight") }!!.getJSONObject("drop").getString("content_id")
        // Plays whichever of titles 1 and 2 is not tonight's drop, so the locked 1080p source is
        // listed.
        if (drop == "1") playMovie("2", "Glass Harbor") else playMovie()
        assertTrue(waitFor { player()?.currentLink != null })
        val link = player()!!.currentLink!!
        assertEquals(ExtractorLinkType.DASH, link.type)
        // The link is expected on the media host's /v/ path and must end in manifest.mpd.
        assertTrue(link.url, link.url.startsWith("https://control.mediahost.example/v/") && link.url.endsWith("/manifest.mpd"))

        // Opens the sources dialog; its list is then read from the latest dialog's decor view.
        views(player()!!.requireView()).first { it.id == R.id.player_sources_btt }.performClick()
        val list = views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is ListView } as ListView
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // The locked source carries a "Premium" suffix; the free one is labelled "Original 720p".
        assertTrue(labels.toString(), "Original - 1080p - Premium" in labels && "Original 720p" in labels)
    }

    @Test
    fun signedOutPlayAsksForSignInInstead() {
        // @Before does not clear the token here, so this test clears it itself to start signed
        // out.
        JalrozaApi.token = ""
        var asked = false
        val signIn = JalrozaAuthGate.requestLogin
        // Records the request, then still calls the saved handler when there is one.
        JalrozaAuthGate.requestLogin = { asked = true; signIn?.invoke() }
        try {
            playMovie()
            // Both must hold in the same check: a login request was made and no player fragment
            // exists.
            assertTrue(waitFor { asked && player() == null })
        } finally {
            JalrozaAuthGate.requestLogin = signIn
        }
    }
}
