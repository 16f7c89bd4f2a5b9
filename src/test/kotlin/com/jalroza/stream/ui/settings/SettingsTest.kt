/*
 * Robolectric tests drive MainActivity's settings screens through Compose semantics and classic
 * Views. They check what appears on screen and what gets stored in AppSettings, the package
 * manager, the clipboard, files and the package installer. start() builds a fresh activity for
 * each test after StubServer.ensureStarted() and the compose resources provider setup. The helpers
 * idle the main looper and Compose together, poll with until for asynchronous work, and scroll the
 * first scrollable node before clicking. StubServer is shared across tests, so the test that posts
 * a release resets the server at its end.
 */
package com.jalroza.stream.ui.settings

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.recyclerview.widget.RecyclerView
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import com.jalroza.stream.jalroza.JalrozaApi
import com.jalroza.stream.utils.UIHelper.navigate
import com.jalroza.stream4.AppSettings
import com.jalroza.stream4.compose.TV
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.theme.jalrozaPureBlack
import com.priverix.presentation.settings.SearchableSettings
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Settings tab: every section, its dialogs and what they store, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty compose rule launches no activity of its own; it finds the Compose content of
     * whatever activity start() builds with Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    /**
     * A getter, not a stored value: every read constructs a new AppSettings for the current
     * activity, so reads follow the activity after it is reassigned in the theme and TV tests.
     */
    private val settings get() = AppSettings(activity)

    @Before
    fun start() {
        stubs.server.StubServer.ensureStarted()
        // The compose resources library's provider, which Android starts with the app (Robolectric starts none).
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
        // setup() drives the activity through create, start and resume, so the navigation host and
        // views exist before any test touches them.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle() {
        // The main looper is drained first because posted tasks can change Compose state that
        // waitForIdle then settles.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun open(id: Int) {
        // Takes either a navigation action id or a destination id; both kinds are passed by the
        // tests below.
        activity.navigate(id)
        idle()
    }

    /** Waits (network and IO included) until [check] holds. */
    private fun until(check: () -> Boolean): Boolean {
        // Worked bound: 200 rounds, each advancing the looper clock by 50 ms and sleeping 20 ms of
        // real time, gives up to 10 s of simulated time and about 4 s of real sleep. The real
        // sleep lets background network and IO threads finish. The method returns false instead of
        // throwing, so callers wrap it in assertTrue.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            if (check()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * fetchSemanticsNodes returns an empty list on no match instead of failing, which makes this
     * usable inside until and assertFalse; substring = true accepts partial text.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Assumes the first node with a scroll action is the settings list; on a screen with several
     * scrollable nodes, tree order decides which one scrolls.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))

    private fun click(text: String) {
        // Lazy lists compose no off-screen rows, so a row that is not yet in the tree must be
        // scrolled in before onNodeWithText can find it; that lookup fails on zero or several
        // matches.
        if (!shown(text)) compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
        // The OnClick semantics action is invoked directly, with no injected touch, so a node
        // partly covered on screen still receives it.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        idle()
    }

    /**
     * Despite its name, this returns every leaf View, not only TextViews; an empty ViewGroup
     * contributes nothing, and callers filter by type.
     */
    private fun texts(v: View): List<View> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf(v)
    }

    @Test
    fun settingsTabShowsSectionsAndTilesOpenThem() {
        activity.onBackPressedDispatcher.onBackPressed()   // closes the first run's onboarding
        // Setting the selected item makes the bottom navigation navigate, the same as a tap.
        activity.binding!!.navView.selectedItemId = R.id.navigation_settings
        idle()
        // The first check polls because the section content shows up only after asynchronous
        // loading.
        assertTrue(until { shown("Gold") })
        assertTrue(shown("On"))
        scrollTo("Backup and restore")
        assertTrue(shown("General"))
        click("Account")
        // The destination id is checked through the NavHostFragment's controller instead of
        // on-screen text, which could match more than one screen.
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as androidx.navigation.fragment.NavHostFragment).navController
        assertEquals(R.id.navigation_settings_account, nav.currentDestination?.id)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        click("Notifications")
        assertTrue(shown("Allow notifications"))
        assertEquals(R.id.navigation_settings_notifications, nav.currentDestination?.id)
    }

    @Test
    fun searchOpensTheSectionWithTheItemHighlightedOrSaysNoResults() {
        activity.binding!!.navView.selectedItemId = R.id.navigation_settings
        idle()
        // hasSetTextAction is expected to match only the search field; a query of unlikely letters
        // should match nothing.
        compose.onNode(hasSetTextAction()).performTextInput("qwxz")
        idle()
        assertTrue(shown("No results found"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("pure bl")
        idle()
        // A result shows its section path joined with "›"; clicking it opens that section with the
        // matching item marked selected.
        assertTrue(shown("Appearance › Browsing"))
        click("Pure black")
        compose.onNode(isSelected() and hasAnyDescendant(hasText("Pure black"))).assertExists()
    }

    @Test
    fun generalPicksDownloadFolderLogoAndBatteryDialog() {
        open(R.id.action_navigation_global_to_navigation_settings_general)
        click("Save downloads to")
        // nextStartedActivityForResult removes the recorded picker intent; receiveResult then
        // feeds a tree URI back as if the user had picked a folder.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        idle()
        assertEquals(tree.toString(), settings.general.downloadPath.get())
        // The stored value is the raw URI string, while the summary shows a path ending in
        // "/Movies"; the substring match leaves the prefix unpinned.
        assertTrue(until { shown("/Movies", substring = true) })

        click("Background downloads")
        assertTrue(shown("Battery restrictions"))
        click("OK")
        assertEquals(Settings_ACTION_REQUEST, shadowOf(activity).nextStartedActivity.action)

        click("App logo")
        val dialog = ShadowDialog.getLatestDialog()
        // The "Facet" label is located and its parent row is clicked, since the click is sent to
        // the row container rather than the text view.
        texts(dialog.window!!.decorView).first { it is TextView && it.text == "Facet" }.let { (it.parent as View).performClick() }
        idle()
        val pm = activity.packageManager
        // The two activity aliases flip together: LogoB becomes enabled and LogoA disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(ComponentName(activity, "com.jalroza.stream.LogoB")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(ComponentName(activity, "com.jalroza.stream.LogoA")))
    }

    @Test
    fun batteryDialogCancelStopsAskingAndUnrestrictedAppGetsToast() {
        open(R.id.action_navigation_global_to_navigation_settings_general)
        click("Background downloads")
        click("Cancel")
        // Cancel turns batterOptimization off, so later taps no longer raise the battery dialog.
        assertFalse(settings.general.batterOptimization.get())
        assertFalse(shown("Battery restrictions"))

        val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Once the package is exempt from battery optimisation, the tap shows a toast instead of
        // the dialog.
        shadowOf(power).setIgnoringBatteryOptimizations(activity.packageName, true)
        click("Background downloads")
        assertFalse(shown("Battery restrictions"))
        assertEquals(activity.getString(R.string.app_unrestricted_toast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationSwitchesStoreWhatPushSends() {
        open(R.id.action_navigation_global_to_navigation_settings_notifications)
        click("New episodes")
        // Only the tapped switch changes; live stays true.
        assertFalse(settings.notifications.episodes.get())
        assertTrue(settings.notifications.live.get())
    }

    @Test
    fun playerClearsBufferAndAdvancedListsPlayers() {
        File(activity.cacheDir, "buffer.bin").writeBytes(ByteArray(300_000))
        // The expected label is computed with the same getFolderSize and Formatter the screen
        // uses, so the strings match exactly; after clearing, the label is the formatted size for
        // 0 bytes.
        val before = Formatter.formatShortFileSize(activity, SettingsFragment.getFolderSize(activity.cacheDir))
        open(R.id.action_navigation_global_to_navigation_settings_player)
        scrollTo("Clear buffer")
        assertTrue(until { shown(before) })
        click("Clear buffer")
        assertTrue(until { shown(Formatter.formatShortFileSize(activity, 0)) })
        assertFalse(File(activity.cacheDir, "buffer.bin").exists())

        // Registered for this exact ACTION_VIEW intent, so the player list sees one external
        // player; choosing it stores its packageName.
        val player = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.player"; name = "org.example.player.Play"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.player" }
            }
            nonLocalizedLabel = "Example Player"
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://example.invalid/video.mp4"), "video/*"), player)
        scrollTo("Advanced")
        click("Advanced")
        click("Video player")
        click("Example Player")
        assertEquals("org.example.player", settings.player.defaultPlayer.get())
    }

    @Test
    fun listSubtitleShowsChosenNameAndHighlightIsUsedOnce() {
        // highlightKey is read when the screen opens and then reset to null, so only the first
        // open after setting it highlights the item.
        SearchableSettings.highlightKey = "Pure black"
        open(R.id.action_navigation_global_to_navigation_settings_ui)
        compose.onNode(isSelected() and hasAnyDescendant(hasText("Pure black"))).assertExists()
        assertEquals(null, SearchableSettings.highlightKey)

        open(R.id.action_navigation_global_to_navigation_settings_player)
        scrollTo("Disk buffer")
        // A list row's summary is the chosen entry's name and its description joined by a newline.
        assertTrue(shown("Default\nStored on your phone while you watch"))
    }

    @Test
    fun appearanceThemeRecreatesAndPureBlackAndLayoutApply() {
        open(R.id.action_navigation_global_to_navigation_settings_ui)
        click("Pure black")
        assertTrue(settings.ui.pureBlack.get())
        // jalrozaPureBlack is applied asynchronously, so it is polled rather than read once.
        assertTrue(until { jalrozaPureBlack })

        scrollTo("HD")
        click("HD")
        // Tapping HD leaves exactly one quality in the stored set.
        assertEquals(setOf(com.jalroza.stream.SearchQuality.HD), settings.ui.filterQuality.get())

        scrollTo("Theme")
        click("Theme")
        compose.onNode(hasText("Red") and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
        idle()
        // The visible label "Red" is stored as the theme id "JalrozaEmber".
        assertEquals("JalrozaEmber", settings.ui.theme.get())
        // A theme change recreates the activity; CommonActivity.activity points to the new
        // instance, and assertNotSame proves the recreation happened.
        val recreated = CommonActivity.activity!!
        assertNotSame(activity, recreated)
        // colorPrimary is resolved from the new activity's theme and compared with jalroza_red,
        // which shows the stored theme was applied.
        val primary = android.util.TypedValue().also { recreated.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true) }
        assertEquals(activity.getColor(R.color.jalroza_red), primary.data)

        // Later helpers use the field, so it must point to the recreated activity.
        activity = recreated as MainActivity
        open(R.id.action_navigation_global_to_navigation_settings_ui)
        click("Layout")
        compose.onNode(hasText("TV") and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
        idle()
        assertTrue(isLayout(TV))
        // The TV layout shows the navigation rail on the current activity.
        assertTrue((CommonActivity.activity as MainActivity).binding!!.navRailView.visibility == View.VISIBLE)
    }

    @Test
    fun backupWritesKeysAndRestoreReadsThemBack() {
        // Worked case: 7 is backed up, then overwritten with 2, and restoring brings back 7.
        settings.ui.posterSize.set(7)
        open(R.id.action_navigation_global_to_navigation_settings_updates)
        click("Back up now")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backed up to"))
        settings.ui.posterSize.set(2)

        click("Restore from a backup")
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // Item 0 of the restore dialog's list is expected to be the backup just written.
        shadowOf(list).performItemClick(0)
        idle()
        assertEquals(7, settings.ui.posterSize.get())
    }

    @Test
    fun restoreOfBrokenBackupChangesNothing() {
        settings.ui.posterSize.set(3)
        // A file with invalid JSON in the backups folder must be the first entry listed; restoring
        // it toasts "Restore failed" and leaves posterSize at 3.
        File(File(activity.getExternalFilesDir(null), "backups").apply { mkdirs() }, "jalroza_backup_broken.json").writeText("{not json")
        open(R.id.action_navigation_global_to_navigation_settings_updates)
        click("Restore from a backup")
        shadowOf((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView).performItemClick(0)
        idle()
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast())
        assertEquals(3, settings.ui.posterSize.get())
    }

    @Test
    fun updateDialogFindsDownloadsAndSkips() {
        open(R.id.action_navigation_global_to_navigation_settings_updates)
        scrollTo(activity.getString(R.string.check_for_update))
        click(activity.getString(R.string.check_for_update))
        assertTrue(until { shown("New update:", substring = true) })
        assertTrue(shown("Faster start", substring = true))
        // Update downloads the package and hands it to the package installer, so exactly one
        // installer session exists afterwards.
        click("Update")
        assertTrue(until { !shown("Downloading update") && !shown("New update:", substring = true) })
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)

        click(activity.getString(R.string.check_for_update))
        assertTrue(until { shown("Skip") })
        // After Skip, the next check reports no update, so the skipped release is remembered.
        click("Skip")
        assertFalse(shown("New update:", substring = true))
        click(activity.getString(R.string.check_for_update))
        assertTrue(until { shown("No update found") })
    }

    @Test
    fun aReleaseOfTheAppsOwnCommitIsNoUpdateAndTheStampShowsTheCommit() {
        // Needs git and a repository in the working directory to read the HEAD commit.
        val commit = ProcessBuilder("git", "rev-parse", "HEAD").start().inputStream.bufferedReader().readText().trim()
        // Sets the served release's sha to the app's own commit, so the check treats that release
        // as already installed.
        kotlinx.coroutines.runBlocking { com.jalroza.stream.app.post("https://api.github.com/_stub/release", json = mapOf("sha" to commit)) }
        activity.binding!!.navView.selectedItemId = R.id.navigation_settings
        idle()
        // The settings page shows the build commit, and scrollTo brings it into view.
        scrollTo(commit)
        assertTrue(shown(commit))
        click("Backup and restore")
        click(activity.getString(R.string.check_for_update))
        assertTrue(until { shown("No update found") })
        stubs.server.StubServer.reset()   // the release is the stand-in's own again
    }

    @Test
    fun updateErrorsShowOnlyForACheckTheUserStarted() {
        // Building the view model starts a check by itself; the error from that check is flagged
        // as not started by the user.
        val model = GithubViewModel("jalroza", "app", "nightly", "application/vnd.android.package-archive", "5.5.0",
            true, false, null, settings, ApkUpdater)
        assertTrue(until { (model.state.value.dialog?.state as? GithubUpdateDialogState.Error) != null })
        assertFalse(model.state.value.dialog!!.isFromUser)
        // A check the user starts produces an error dialog flagged isFromUser; Dismiss then clears
        // the dialog.
        model.onAction(GithubAction.SearchForUpdate)
        assertTrue(until { model.state.value.dialog?.let { it.isFromUser && it.state is GithubUpdateDialogState.Error } == true })
        model.onAction(GithubAction.Dismiss)
        assertEquals(null, model.state.value.dialog)
    }

    @Test
    fun logcatCopiesSavesAndClears() {
        open(R.id.action_navigation_global_to_navigation_settings_updates)
        scrollTo("Show logs")
        click("Show logs")
        val dialog = ShadowDialog.getLatestDialog()
        val root = dialog.window!!.decorView
        val list = root.findViewById<RecyclerView>(R.id.logcat_recycler_view)
        // The log dialog's list must be non-empty before copy and save can be checked.
        assertTrue(list.adapter!!.itemCount > 0)
        root.findViewById<View>(R.id.copy_btt).performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.isNotEmpty())
        root.findViewById<View>(R.id.save_btt).performClick()
        // The save toast's text is the path of the written file, so the file is read back through
        // it.
        assertTrue(File(ShadowToast.getTextOfLatestToast()).readText().isNotEmpty())
        root.findViewById<View>(R.id.clear_btt).performClick()
        // Clearing empties the adapter asynchronously, so the count is polled.
        assertTrue(until { list.adapter!!.itemCount == 0 })
        root.findViewById<View>(R.id.close_btt).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    /** A new account, signed in. */
    private fun signIn() {
        // nanoTime makes each email unique, so registering never collides with accounts earlier
        // tests made on the shared server.
        val mail = "tester${System.nanoTime()}@example.com"
        kotlinx.coroutines.runBlocking {
            JalrozaApi.post("/auth/register", mapOf("name" to "Tester", "email" to mail,
                "password" to "secret-pass", "password_confirmation" to "secret-pass"))
            JalrozaApi.login(mail, "secret-pass")
        }
    }

    @Test
    fun providerTestsRunEveryProvider() {
        signIn()
        open(R.id.action_navigation_global_to_navigation_settings_updates)
        scrollTo("Test providers")
        click("Test providers")
        // Polls until any result appears; "1 passed · 0 failed" means exactly one provider ran,
        // the one shown as Jalroza.
        assertTrue(until { shown("Passed") || shown("Failed") })
        assertFalse(shown("Failed"))
        assertTrue(shown("Jalroza"))
        assertTrue(shown("1 passed · 0 failed"))
    }

    @Test
    fun onTvTheNeedHelpCardShowsTheFocusRing() {
        signIn()
        // The mode is set to television before a second activity is built, so the new activity
        // reads TV mode when it is created.
        shadowOf(activity.getSystemService(android.app.UiModeManager::class.java)).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        open(R.id.navigation_settings)
        assertTrue(until { shown("Need help?") })
        // Counts layout modifiers whose class name contains "Border"; gaining focus must add
        // exactly one.
        fun borders() = compose.onNodeWithText("Need help?").fetchSemanticsNode().layoutInfo.getModifierInfo().count { "Border" in it.modifier.javaClass.name }
        val before = borders()
        compose.onNodeWithText("Need help?").performSemanticsAction(SemanticsActions.RequestFocus)
        idle()
        assertEquals(before + 1, borders())
    }

    @Test
    fun subtitleColourPickedInColourDialogIsStored() {
        open(R.id.action_navigation_global_to_navigation_settings_player)
        click("Subtitle style")
        click("Text colour")
        assertTrue(shown("Transparency"))
        // The last node with a SetProgress action is taken as the Transparency slider, which is
        // then set to 5.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        idle()
        click("OK")
        // The style is read back from the stored key "subtitle_settings" after OK.
        val style = com.jalroza.stream.CloudStreamApp.getKey<com.jalroza.stream.ui.subtitles.SubtitleStyle>("subtitle_settings")!!
        // Shifting the ARGB int right by 24 leaves the alpha byte; 0x7F..0x80 is about half of
        // 255.
        assertTrue((style.foregroundColor ushr 24) in 0x7F..0x80)
    }

    private companion object {
        /**
         * A short alias for the platform battery-exemption request action that the OK button is
         * expected to start.
         */
        const val Settings_ACTION_REQUEST = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    }
}
