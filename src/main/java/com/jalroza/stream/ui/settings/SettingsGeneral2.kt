/*
 * Declares a fragment whose SearchableSettings members are all delegated to SettingsGeneralScreen.
 */
package com.jalroza.stream.ui.settings

import com.priverix.presentation.settings.SearchableSettings
import com.jalroza.stream.utils.BaseComposeFragment

class SettingsGeneral2 : BaseComposeFragment(), SearchableSettings by SettingsGeneralScreen
