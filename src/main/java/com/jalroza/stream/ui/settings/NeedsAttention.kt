package com.jalroza.stream.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.R
import com.jalroza.stream.utils.BatteryOptimizationChecker
import com.jalroza.stream.utils.UIHelper.navigate
import com.jalroza.stream4.compose.PHONE
import com.jalroza.stream4.compose.isLayout
import com.jalroza.stream4.rememberAppSettings
import com.priverix.presentation.settings.SearchableSettings
import com.priverix.presentation.settings.collectAsState
import com.priverix.presentation.settings.widget.TextPreferenceWidget

/** Settings that keep part of the app from working, each opening the section that mends it. */
@Composable
fun NeedsAttention() {
    val settings = rememberAppSettings()
    val notifications by settings.notifications.master.collectAsState()
    val askBattery by settings.general.batterOptimization.collectAsState()
    val restricted = askBattery && isLayout(PHONE) && BatteryOptimizationChecker.isAppRestricted(LocalContext.current)
    if (notifications && !restricted) return
    Column(
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
    ) {
        if (!notifications) TextPreferenceWidget(
            title = "Notifications are off",
            subtitle = "You won't hear about new episodes or live matches",
            icon = painterResource(R.drawable.notifications_active_24px),
            iconTint = MaterialTheme.colorScheme.error,
            onClick = { open(R.id.action_navigation_global_to_navigation_settings_notifications) },
        )
        if (restricted) TextPreferenceWidget(
            title = "Downloads may stop in the background",
            subtitle = "The system restricts the app's battery use",
            icon = painterResource(R.drawable.battery_alert_24px),
            iconTint = MaterialTheme.colorScheme.error,
            onClick = { open(R.id.action_navigation_global_to_navigation_settings_general) },
        )
    }
}

private fun open(section: Int) {
    SearchableSettings.highlightKey = null
    CommonActivity.activity?.navigate(section)
}
