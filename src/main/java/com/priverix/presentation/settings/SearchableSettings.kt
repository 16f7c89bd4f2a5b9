package com.priverix.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner

/**
 * A settings screen: its title and preferences, shown under an app bar with a back arrow and the
 * screen's own actions. The root's search reads every screen's preferences.
 */
interface SearchableSettings {
    @Composable
    fun getTitleRes(): String

    @Composable
    fun getPreferences(): List<Preference>

    @Composable
    fun RowScope.AppBarAction() {
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Content() {
        val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(getTitleRes()) },
                    navigationIcon = {
                        IconButton(onClick = { back?.onBackPressed() }) {
                            Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = { AppBarAction() },
                )
            }
        ) { padding ->
            Body(Modifier.padding(padding))
        }
    }

    /** What stands under the app bar: the screen's preferences. */
    @Composable
    fun Body(modifier: Modifier) {
        PreferenceScreen(getPreferences(), modifier)
    }

    companion object {
        /** The title of the item a search result opened, highlighted once on its screen. */
        var highlightKey: String? = null
    }
}
