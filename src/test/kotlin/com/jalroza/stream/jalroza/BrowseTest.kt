/*
 * Exercises the Browse tab of MainActivity under Robolectric: its home sections, paged lists with
 * sorts, the collections view, Surprise me, the Browse all dialog with its genre chips, and
 * friends' watching and presence. Each test builds a fresh activity while signed out. The down
 * helper switches StubServer's browse outage on or off, so saved copies, error texts and retries
 * can be checked, and @After always switches it off. Screen checks read the visible TextViews of
 * the showing dialog, or else of the activity, waiting through the shared waitFor.
 */
package com.jalroza.stream.jalroza

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.jalroza.stream.waitFor
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import com.jalroza.stream.app
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/** The Browse tab, Surprise me, the "Browse all" sheet and friends watching, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Kept so the presence test can pause, stop and restart the same activity.
     */
    private lateinit var started: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        StubServer.ensureStarted()
        // Each test starts signed out; tests that need an account call signIn.
        JalrozaApi.token = ""
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = started.get()
    }

    @After
    fun up() = down(false)

    private fun down(on: Boolean) {
        // Posts to the server's control endpoint to set its browse outage flag.
        runBlocking { app.post("https://control.app-portal.example/_stub/browse", json = mapOf("down" to on)) }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Searches the latest dialog while it is showing, and the activity window otherwise, so the
     * helpers follow whatever is in front.
     */
    private fun root(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    /**
     * isShown counts only views that are visible along with all their parents.
     */
    private fun texts(): List<String> = views(root()).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    private fun shows(text: String) = waitFor { text in texts() }

    private fun click(text: String) {
        assertTrue(text, shows(text))
        var v: View = views(root()).first { it is TextView && it.isShown && it.text.toString() == text }
        // Climbs from the label to the nearest ancestor with a click listener, since the text view
        // inside a card may have none of its own.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * The current destination id of the NavController in the nav host fragment.
     */
    private fun destination() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .navController.currentDestination?.id

    private fun openBrowse() {
        activity.binding!!.navView.selectedItemId = R.id.navigation_browse
        assertTrue(waitFor { destination() == R.id.navigation_browse })
    }

    private fun titleOpened(title: String) = waitFor { destination() == R.id.navigation_results && title in texts() }

    /**
     * Up to 100 catalogue titles, fetched once per test instance, separate the title texts from
     * plain labels.
     */
    private val titles by lazy {
        runBlocking { JalrozaApi.get("/catalog/latest", mapOf("per_page" to "100")) }!!.getJSONArray("results")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") }.toSet() }
    }

    private fun listed() = texts().filter { it in titles }

    /** The "SEE ALL" beside a section's title. */
    private fun seeAll(section: String) {
        assertTrue(shows(section))
        val head = views(root()).first { it is TextView && it.text.toString() == section }.parent as ViewGroup
        views(head).first { it is TextView && it.text.toString() == "SEE ALL" }.performClick()
    }

    private fun signIn(name: String): String {
        val mail = "${name.lowercase()}-${System.nanoTime()}@example.com"
        runBlocking {
            JalrozaApi.post("/auth/register", mapOf("name" to name, "email" to mail, "password" to "secret-pass", "password_confirmation" to "secret-pass"))
            assertEquals(null, JalrozaApi.login(mail, "secret-pass"))
        }
        return mail
    }

    @Test
    fun browseHomeShowsEverySectionWithLogosAndPaintsTheLastGoodCopyWhenDown() {
        // The home row takes the logo as a URL, Browse as a path after the image host's base.
        fun logo() = views(root()).first { it is TextView && it.isShown && it.text.toString() == "Northwind+" }
            .let { (it.parent as ViewGroup).getChildAt(0) as ImageView }
        assertTrue(shows("Northwind+"))
        // Waiting for a bitmap shows that the logo actually loaded.
        assertTrue(waitFor { (logo().drawable as? BitmapDrawable)?.bitmap != null })
        openBrowse()
        for (t in listOf("TONIGHT'S PICK / CHANGES DAILY", "Anime", "Surprise me", "Under 100 minutes", "Watch on", "Northwind+",
                "Late-night thrillers", "Movie collections", "Browse by mood", "Cozy", "Popular on Fernway", "New on Fernway",
                "Around the world", "Korea", "Through the decades", "1990s", "Top rated of all time"))
            assertTrue(t, shows(t))
        assertTrue(waitFor { (logo().drawable as? BitmapDrawable)?.bitmap != null })
        // The type chips filter the rows here, and the row's list on the server.
        click("Series")
        // Titles between the Popular and New headings, which are the titles in the Popular row.
        fun popular() = texts().let { t -> t.subList(t.indexOf("Popular on Fernway"), t.indexOf("New on Fernway")).filter { it in titles } }
        // With Series chosen, the Popular row holds only these three titles.
        assertTrue(waitFor { "Popular on Fernway" in texts() && popular().toSet() == setOf("Harbor Lights", "Kitchen Kings", "Frontier Nine") })
        seeAll("Popular on Fernway")
        // The full list counts 4 for series, against 14 unfiltered in the next test.
        assertTrue(shows("4 IN YOUR CATALOG"))
        activity.onBackPressedDispatcher.onBackPressed()

        // With Browse down, a new activity must still paint the saved copy from the earlier load
        // and not the error text.
        down(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openBrowse()
        assertTrue(shows("Northwind+"))
        assertFalse(texts().any { it.startsWith("Could not load Browse") })
    }

    @Test
    fun aTileOpensItsPagedListWithSortsAndBackClosesIt() {
        openBrowse()
        seeAll("Popular on Fernway")
        assertTrue(shows("14 IN YOUR CATALOG"))
        // The first page shows 8 of the 14 titles.
        assertEquals(8, listed().size)
        val scroll = views(root()).first { it is ScrollView } as ScrollView
        // Scrolling to the bottom of the ScrollView loads the remaining 6.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        assertTrue(waitFor { listed().size == 14 })

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shows("TONIGHT'S PICK / CHANGES DAILY"))
        click("Late-night thrillers")
        assertTrue(shows("Curated"))
        // A sort picked while another is still loading wins.
        val id = runBlocking { JalrozaApi.get("/browse", mapOf("seed" to "2")) }!!.getJSONArray("collections").getJSONObject(0).getString("id")
        val newest = runBlocking { JalrozaApi.get("/browse/list", mapOf("kind" to "collection", "key" to "$id:year")) }!!.getJSONArray("items")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }
        // Taps A-Z and then Newest at once. The extra idling gives a late A-Z reply time to
        // arrive, so any overwrite of the Newest list would show.
        click("A-Z")
        click("Newest")
        assertTrue(waitFor { listed().isNotEmpty() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(newest, listed())
    }

    @Test
    fun seeAllOpensEveryCollectionAcrossPagesAndAnItemOpensItsTitle() {
        openBrowse()
        seeAll("Movie collections")
        assertTrue(shows("Animated worlds"))
        assertTrue(shows("Late-night thrillers"))
        // The collections view replaces the Browse home.
        assertFalse("TONIGHT'S PICK / CHANGES DAILY" in texts())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shows("Popular on Fernway"))
        // The first catalogue title after the Popular heading.
        val first = texts().let { t -> t.drop(t.indexOf("Popular on Fernway")).first { it in titles } }
        click(first)
        assertTrue(titleOpened(first))
    }

    @Test
    fun whenBrowseIsDownItSaysSoReportsItAndAFailedListOffersRetry() {
        // Reads JalrozaRadar's private lastSent map by reflection to see which reports went out;
        // it is cleared under its own lock first.
        val sent = JalrozaRadar::class.java.getDeclaredField("lastSent").apply { isAccessible = true }.get(JalrozaRadar) as MutableMap<*, *>
        synchronized(sent) { sent.clear() }
        down(true)
        openBrowse()
        assertTrue(shows("Could not load Browse. Check your connection and reopen this tab."))
        // The outage must be reported under this key.
        assertTrue(sent.keys.toString(), sent.keys.any { it == "blank|Browse page could not load|Browse" })

        down(false)
        // Leaving the tab and coming back makes Browse load again now that the server is up.
        activity.binding!!.navView.selectedItemId = R.id.navigation_home
        openBrowse()
        assertTrue(shows("Cozy"))
        down(true)
        click("Cozy")
        // Opening Cozy while Browse is down shows the list's error.
        assertTrue(shows("COULD NOT LOAD"))
        down(false)
        click("Retry")
        // Retry after the recovery loads the list.
        assertTrue(shows("Saffron Road"))
    }

    @Test
    fun surpriseMeOpensAMovieOrSaysNothingWasFound() {
        openBrowse()
        assertTrue(shows("Surprise me"))
        down(true)
        click("Surprise me")
        // With Browse down, Surprise me finds nothing and says so in a toast.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Nothing found, try again." })
        down(false)
        click("Surprise me")
        assertTrue(waitFor { destination() == R.id.navigation_results })
        assertTrue(shows("Play"))
    }

    @Test
    fun aCatalogueRowTitleOpensBrowseAllWhoseChipsFilterAndItemsOpenTheirTitle() {
        // On the home screen, a catalogue row's title opens the Browse all dialog.
        click("Sci-Fi")
        assertTrue(shows("Browse all"))
        assertTrue(shows("Glass Harbor"))
        click("Genre: All")
        val pop = ShadowPopupMenu.getLatestPopupMenu()
        val sciFi = (0 until pop.menu.size()).map { pop.menu.getItem(it) }.first { it.title == "Sci-Fi" }
        // The shadow exposes the popup's click listener, so the Sci-Fi item is clicked as a user
        // would click it.
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(sciFi)
        assertTrue(shows("Genre: Sci-Fi"))
        assertTrue(waitFor { "Orbit of Ash" in texts() && "Glass Harbor" !in texts() })
        val list = views(root()).first { it is RecyclerView } as RecyclerView
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the first item closes the dialog and opens its title.
        assertTrue(waitFor { destination() == R.id.navigation_results && !ShadowDialog.getLatestDialog().isShowing })
    }

    private fun semantics(): List<SemanticsNode> {
        // Collects every unmerged semantics node of the first Compose root in the window, or none
        // if there is no root, so that toggles can be found without a compose test rule.
        val root = views(activity.window.decorView).firstOrNull { it is RootForTest } as RootForTest? ?: return emptyList()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return all(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun switches() = semantics().filter { SemanticsProperties.ToggleableState in it.config }

    @Test
    fun theAccountPanelShowsTheServersSharingAndItsSwitchSetsIt() {
        signIn("Kim")
        runBlocking { JalrozaApi.post("/watching/optin", mapOf("sharing" to true)) }
        // Sharing is set on the server directly, so the local JalrozaWatching flag is still off
        // and the panel has to show the server's value.
        assertFalse(JalrozaWatching.sharing)
        activity.setContent { JalrozaAccountPanel() }
        // The second of the two switches is the sharing one, and it must come up on from the
        // server's state.
        assertTrue(waitFor { switches().size == 2 && switches()[1].config[SemanticsProperties.ToggleableState] == ToggleableState.On })
        assertTrue(semantics().any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Share what I'm watching with friends" })
        // Runs the switch's click action from its semantics, as a tap would.
        switches()[1].config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(waitFor { !JalrozaWatching.sharing && switches()[1].config[SemanticsProperties.ToggleableState] == ToggleableState.Off })
        // Turning the switch off reaches the server as well.
        assertFalse(runBlocking { JalrozaApi.get("/watching/now") }!!.getBoolean("sharing"))
    }

    @Test
    fun presencePingsWhileTheAppIsStartedAndAgainOnReturn() {
        // Signed out, the loop pings nothing; the next start after signing in pings at once.
        started.pause().stop()
        signIn("Pia")
        var replies = 0
        // Counts each presence reply through JalrozaUnread's listener.
        JalrozaUnread.listen { replies++ }
        started.restart().resume()
        assertTrue(waitFor { replies == 1 })
        started.pause().stop()
        started.restart().resume()
        // A second stop and restart pings again at once.
        assertTrue(waitFor { replies == 2 })
    }

    @Test
    fun watchingNowCardJoinsTheFriendWhereTheyAre() {
        signIn("Ada")
        runBlocking {
            JalrozaApi.post("/watching/optin", mapOf("sharing" to true))
            // Ada is 125 s into the film, which is 2:05, so the join toast starts with "2:".
            JalrozaApi.post("/watching/heartbeat", mapOf("title" to "The Lantern Keeper", "type" to "movie", "provider" to "jalroza",
                "link" to "1", "position" to 125, "duration" to 6720, "paused" to false))
        }
        signIn("Ben")
        // A fresh activity, signed in as Ben, shows the friends' watching card with Ada.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click("Ada")
        assertTrue(titleOpened("The Lantern Keeper"))
        click("Play")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Joining Ada at 2:") == true })
    }
}
