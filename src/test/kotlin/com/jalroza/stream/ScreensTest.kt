/*
 * Exercises Home, Search, a series page and the Watch-on route into Browse on a MainActivity
 * started after StubServer. Texts are gathered from visible views only, and shows polls them with
 * the file-level waitFor, matching substrings. The search test adds a counting MainAPI to
 * APIHolder.apis under its lock and removes it in finally, so later tests do not see it.
 */
package com.jalroza.stream

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.jalroza.stream.ui.search.SearchFragment
import com.jalroza.stream.utils.AppContextUtils.loadResult
import com.jalroza.stream.utils.UIHelper.navigate
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home, search and the title page against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        stubs.server.StubServer.ensureStarted()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        // Blank texts are kept here, and EditText contents count too, since an EditText is a
        // TextView.
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shows(text: String): Boolean = waitFor { texts(activity.window.decorView).any { text in it } }

    @Test
    fun homeShowsCatalogueRows() {
        assertTrue(shows("Trending now"))
        assertTrue(shows("Glass Harbor"))
        assertTrue(shows("Watch on"))
    }

    @Test
    fun searchFindsTitleAndEmptyQueryAsksNothing() {
        var asked = 0
        val counter = object : MainAPI() {
            // Returns no results and only counts calls, so the found title has to come from the
            // other providers.
            override suspend fun search(query: String): List<SearchResponse>? = emptyList<SearchResponse>().also { asked++ }
        }
        APIHolder.apis.withLock { APIHolder.apis.add(counter) }
        try {
            activity.navigate(R.id.navigation_search, SearchFragment.newInstance("lantern"))
            assertTrue(shows("The Lantern Keeper"))
            // Exactly one provider call for the query "lantern".
            assertEquals(1, asked)
            val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            val sv = (host.childFragmentManager.fragments.first { it is SearchFragment }.requireView() as ViewGroup).getChildAt(0) as SearchView
            // Clears the query without submitting, then submits a single space. The counter must
            // stay at 1, so a blank query reaches no provider.
            sv.setQuery("", false)
            sv.setQuery(" ", true)
            // The list is diffed off the main thread: wait for it to empty.
            assertTrue((0 until 150).any {
                // Each try advances the looper by 50 ms and sleeps 20 ms, for at most 150 tries.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
                texts(activity.window.decorView).none { "The Lantern Keeper" in it }
            })
            assertEquals(1, asked)
        } finally {
            APIHolder.apis.withLock { APIHolder.apis.remove(counter) }
        }
    }

    @Test
    fun seriesPageShowsEpisodes() {
        val url = JSONObject().put("id", "101").put("type", "series").put("title", "Harbor Lights").toString()
        activity.loadResult(url, "Jalroza", "Harbor Lights")
        // Season 1 episodes show without a season prefix, while later seasons show "S · E" before
        // the number; the labels use two spaces before the name.
        assertTrue(shows("E1  The Tide Turns"))
        assertTrue(shows("S2 · E3  Beacon"))
    }

    @Test
    fun watchOnServiceOpensBrowseOnIt() {
        assertTrue(shows("Northwind+"))
        // The label itself may not be clickable, so the loop climbs to the ancestor that carries
        // the listener.
        var v: View = allViews(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Northwind+" }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        assertTrue(shows("Dust and Thunder"))
        assertEquals(R.id.navigation_browse, activity.binding!!.navView.selectedItemId)
        // Browse is filtered to that service, so a title from the Home rows is absent.
        assertTrue(texts(activity.window.decorView).none { "Glass Harbor" in it })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shows("Movie collections"))
        // Going back lands on the Browse home, which must load without its error text.
        assertTrue(texts(activity.window.decorView).none { "Could not load Browse" in it })
        // The Browse home's own "Watch on" tiles show their logos.
        assertTrue(waitFor {
            // A logo counts as shown when the label's parent has an ImageView with a drawable as
            // its first child.
            allViews(activity.window.decorView).filterIsInstance<TextView>().filter { it.text.toString() == "Northwind+" && it.isShown }
                .any { ((it.parent as ViewGroup).getChildAt(0) as? android.widget.ImageView)?.drawable != null }
        })
    }

    /**
     * Includes hidden views; the caller checks isShown where it matters.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
}
