package com.jalroza.stream.ui.settings

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.res.stringResource
import com.jalroza.stream.R
import com.jalroza.stream.jalroza.JalrozaAccountPanel
import com.priverix.presentation.settings.Preference
import com.priverix.presentation.settings.SearchableSettings

/**
 * Settings > Account: the account panel under the settings app bar. It has no preferences of its
 * own; SettingsAccount2 forwards every override here.
 */
object SettingsAccountScreen : SearchableSettings {

    @Composable
    override fun getTitleRes(): String = stringResource(R.string.category_account)

    @Composable
    override fun getPreferences(): List<Preference> = emptyList()

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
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
                )
            }
        ) { padding ->
            Box(Modifier.padding(padding)) { JalrozaAccountPanel() }
        }
    }
}
