/*
 * Launches MainActivity twice under Robolectric. On a phone the bottom navigation must hold five
 * tabs, in a fixed order of ids and titles, and setup must register the instance as
 * CommonActivity.activity. In television UI mode the side rail must show instead of the bottom
 * bar.
 */
package com.jalroza.stream

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheFiveTabsInOrder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // assertSame checks that CommonActivity.activity is this exact instance, not just an equal
        // one.
        assertSame(activity, CommonActivity.activity)
        val menu = activity.findViewById<BottomNavigationView>(R.id.nav_view).menu
        val ids = (0 until menu.size()).map { menu.getItem(it).itemId }
        assertEquals(
            listOf(R.id.navigation_home, R.id.navigation_browse, R.id.navigation_live,
                R.id.navigation_lounge, R.id.navigation_settings),
            ids,
        )
        // The titles are compared as English strings, so this holds only under the default locale.
        assertEquals(listOf("Home", "Browse", "Live", "Lounge", "Settings"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun theTvLayoutUsesTheRail() {
        val modes = ApplicationProvider.getApplicationContext<CloudStreamApp>().getSystemService(UiModeManager::class.java)
        // The mode is set on the shadow before the activity is built, so the new activity sees
        // television mode from its first lifecycle step.
        shadowOf(modes).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val binding = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding!!
        assertEquals(View.VISIBLE, binding.navRailView.visibility)
        // GONE rather than INVISIBLE: the bottom bar takes no space at all.
        assertEquals(View.GONE, binding.navView.visibility)
    }
}
