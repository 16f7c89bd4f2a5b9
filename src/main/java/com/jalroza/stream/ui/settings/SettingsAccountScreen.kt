package com.jalroza.stream.ui.settings

import androidx.compose.foundation.layout.Box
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

    @Composable
    override fun Body(modifier: Modifier) {
        Box(modifier) { JalrozaAccountPanel() }
    }
}
