/*
 * Hosts the app's navigation: inflates the main layout, shows the bottom bar or the side rail
 * depending on the TV layout, and wires both to the NavController so taps navigate and destination
 * changes check the matching item. onCreate then starts the app-wide helpers (sign-in or
 * onboarding, telemetry, update and push checks, backups, the inbox bell) and routes a push that
 * launched it. Visibility drives the watching ping, and the companion carries a one-shot search
 * query and the home reload event.
 */
package com.jalroza.stream

import android.os.Bundle
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.jalroza.stream.databinding.ActivityMainBinding
import com.jalroza.stream.jalroza.JalrozaAuthGate
import com.jalroza.stream.jalroza.JalrozaLoginDialog
import com.jalroza.stream.jalroza.JalrozaNavBar
import com.jalroza.stream.jalroza.JalrozaOnboardingFragment
import com.jalroza.stream.jalroza.JalrozaNavRail
import com.jalroza.stream.jalroza.JalrozaWatching
import com.jalroza.stream.jalroza.JalrozaPush
import com.jalroza.stream.jalroza.JalrozaTelemetry
import com.jalroza.stream.jalroza.JalrozaTvFocus
import com.jalroza.stream.jalroza.JalrozaUpdate
import com.jalroza.stream.jalroza.JalrozaRemoteHost
import com.jalroza.stream.jalroza.JalrozaBell
import com.jalroza.stream.ui.settings.Globals
import com.jalroza.stream4.compose.TV
import com.jalroza.stream.utils.BackupUtils
import com.jalroza.stream.utils.Event
import com.jalroza.stream4.theme.CloudStreamTheme
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    var binding: ActivityMainBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and before the layout is inflated, so the
        // views resolve its colour attributes.
        CommonActivity.loadThemes(this)
        super.onCreate(savedInstanceState)
        CommonActivity.activity = this
        val b = ActivityMainBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        Globals.updateTv(this)
        val tv = Globals.isLayout(TV)
        // Exactly one navigation bar shows: the rail on the TV layout, the bottom bar otherwise.
        b.navView.isVisible = !tv
        b.navRailView.isVisible = tv
        JalrozaNavBar.install(this)
        JalrozaNavRail.install(this)
        val nav = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // Single-top avoids stacking a second copy of the current tab, and popping to the start
        // destination (kept, not inclusive) means back from any tab returns to it.
        val tab = NavOptions.Builder().setLaunchSingleTop(true).setPopUpTo(nav.graph.startDestinationId, false).build()
        for (bar in listOf(b.navView, b.navRailView)) {
            // A menu id that is no destination makes navigate throw IllegalArgumentException;
            // returning false then leaves the item unselected.
            bar.setOnItemSelectedListener { item ->
                try { nav.navigate(item.itemId, null, tab); true } catch (e: IllegalArgumentException) { false }
            }
            // Checks the item of the new destination so the bar also follows back presses and
            // other navigation; destinations without an item are ignored.
            nav.addOnDestinationChangedListener { _, dest, _ -> bar.menu.findItem(dest.id)?.isChecked = true }
        }
        JalrozaAuthGate.requestLogin = { JalrozaLoginDialog.show(this) }
        // The phone layout's first run opens the onboarding (its account step signs in), once; later runs and
        // the TV layout the sign-in prompt (on TV its pairing code).
        if (!tv && CloudStreamApp.getKey<String>("jalroza_onboarding_shown") != "1") {
            // The flag is written before the fragment is added, so leaving mid-onboarding does not
            // show it again.
            CloudStreamApp.setKey("jalroza_onboarding_shown", "1")
            supportFragmentManager.beginTransaction().add(android.R.id.content, JalrozaOnboardingFragment()).commit()
        } else JalrozaLoginDialog.showFirstLaunch(this)
        JalrozaTvFocus.install(this)
        JalrozaTelemetry.startDeviceLoop(this)
        JalrozaUpdate.check(this)
        JalrozaPush.promptIfOff(this)
        JalrozaRemoteHost.start(this)
        // The update dialog, over whatever screen is showing.
        addContentView(ComposeView(this).apply { setContent { CloudStreamTheme { MainActivityScreen.Content() } } }, ViewGroup.LayoutParams(0, 0))
        BackupUtils.backupIfDue(this)
        JalrozaBell.watchLounge(this)
        nav.addOnDestinationChangedListener { _, dest, _ -> JalrozaBell.onDestination(dest.id) }
        // Only on a fresh start: a recreated activity keeps the same intent and would route the
        // push a second time.
        if (savedInstanceState == null) openPush()
    }

    /** A tapped push opens this activity with the push's extras: route it like the same item in the inbox. */
    private fun openPush() {
        // No or blank type means an ordinary launch and nothing is routed; missing ids become
        // empty strings, and the fields are wrapped under "data" as an inbox item carries them.
        val type = intent?.getStringExtra("type")?.takeIf { it.isNotBlank() } ?: return
        val data = JSONObject().put("type", type)
        for (k in listOf("message_id", "event_id", "content_id", "user_id")) data.put(k, intent.getStringExtra(k).orEmpty())
        JalrozaBell.route(this, JSONObject().put("data", data))
    }

    override fun onStart() {
        super.onStart()
        // The watching ping runs only between onStart and onStop, while the activity is visible.
        JalrozaWatching.startPing()
    }

    override fun onStop() {
        JalrozaWatching.stopPing()
        super.onStop()
    }

    override fun onDestroy() {
        // Clears the shared references only while they still point at this activity, so a newer
        // MainActivity's registration survives this one being destroyed.
        if (CommonActivity.activity === this) { CommonActivity.activity = null; JalrozaAuthGate.requestLogin = null }
        binding = null
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by all instances; takeNextSearchQuery returns it and clears it, so a second take
         * yields null until it is set again.
         */
        private var nextSearchQuery: String? = null

        fun setNextSearchQuery(query: String?) {
            nextSearchQuery = query
        }

        /** The query handed to the search screen, once. */
        fun takeNextSearchQuery(): String? = nextSearchQuery.also { nextSearchQuery = null }

        /** Fired with true when the home rows changed and the home screen should reload them. */
        val reloadHomeEvent = Event<Boolean>()
    }
}
