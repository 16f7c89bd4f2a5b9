/*
 * Renders an appearance settings section with a fixed mock hero card that previews the current
 * colour scheme, followed by two cards for choosing the app theme. The composable collects the
 * stored theme string as state, so each card's selected look follows the saved value. Tapping a
 * card calls pick, which writes the new value through a fresh AppSettings on the current activity
 * and then recreates that activity. The preview card takes all its colours from MaterialTheme, so
 * it shows the theme in effect now, not the one just tapped, until the recreation re-applies it.
 */
package com.jalroza.stream.jalroza

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priverix.presentation.settings.collectAsState
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.mvvm.safe
import com.jalroza.stream4.AppSettings
import com.jalroza.stream4.rememberAppSettings

/** Gold / Red theme choice card colours. */
private val GOLD = androidx.compose.ui.graphics.Color(0xFFF2B33D)
/**
 * Each swatch colour is used only for its own card's circle, selected border and ACTIVE label; the
 * theme itself is chosen by the stored string that pick writes.
 */
private val RED_THEME = androidx.compose.ui.graphics.Color(0xFFC93A32)

@Composable
fun JalrozaAppearanceHeader() {
    val settings = rememberAppSettings()
    // Delegated state: when the stored theme changes, this composable recomposes and both cards
    // recompute their selected flag.
    val theme by settings.ui.theme.collectAsState()
    // Each colour is read once per composition from the current scheme; card becomes the fill of
    // both ThemeCards and onBg their text colour.
    val primary = MaterialTheme.colorScheme.primary
    val onBg = MaterialTheme.colorScheme.onBackground
    val bg = MaterialTheme.colorScheme.background
    val card = MaterialTheme.colorScheme.surfaceContainer

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            "PREVIEW",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.tsp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.4.sp,
        )
        // Clip comes before background, so the gradient, running from primary at 55% alpha to the
        // plain background, is cut to the same 20dp rounded shape the border traces.
        Box(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Brush.linearGradient(listOf(primary.copy(alpha = 0.55f), bg)))
                .border(1.dp, primary.copy(alpha = 0.35f), RoundedCornerShape(20.dp)),
        ) {
            // BottomStart pins the text stack to the lower-left of the fixed 150dp box, leaving
            // the gradient's upper part empty.
            Column(Modifier.padding(16.dp).align(Alignment.BottomStart)) {
                Text(
                    "TRENDING",
                    color = primary,
                    fontSize = 10.tsp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 1.4.sp,
                )
                Text(
                    "Your next watch",
                    color = onBg,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Inverted chip: background-coloured text on a primary fill. Padding comes
                    // after background, so the fill covers the padded area.
                    Text(
                        "PLAY",
                        color = bg,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(primary)
                            .padding(horizontal = 20.dp, vertical = 9.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "4K",
                        color = primary,
                        fontSize = 11.tsp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .border(1.dp, primary, RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                    )
                }
            }
        }

        Text(
            "THEME",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.tsp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.4.sp,
            modifier = Modifier.padding(top = 18.dp, bottom = 10.dp),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Gold counts as selected for any stored theme other than "JalrozaEmber", so a default
            // or unrecognised value still shows Gold as active. Picking Gold writes "JalrozaNight".
            ThemeCard("Gold", GOLD, selected = theme != "JalrozaEmber", card, onBg, { pick("JalrozaNight") })
            ThemeCard("Red", RED_THEME, selected = theme == "JalrozaEmber", card, onBg, { pick("JalrozaEmber") })
        }
    }
}

/**
 * Does nothing when no activity is available. If the stored value already matches, it returns
 * before writing or recreating, so tapping the card that is already active never restarts the
 * screen.
 */
private fun pick(value: String) {
    val activity = CommonActivity.activity ?: return
    val settings = AppSettings(activity)
    // Example: with "JalrozaEmber" stored, tapping Gold passes "JalrozaNight", which differs, so
    // the value is saved and the activity is recreated.
    if (settings.ui.theme.get() == value) return
    settings.ui.theme.set(value)
    // Recreate so the activity re-applies the newly stored theme.
    safe { activity.recreate() }
}

/**
 * The RowScope receiver is what allows weight(1f), so the two cards split the row width equally
 * around the 12dp gap.
 */
@Composable
private fun RowScope.ThemeCard(
    name: String,
    color: Color,
    selected: Boolean,
    card: Color,
    fg: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        Modifier.weight(1f).clip(shape).background(card)
            .border(if (selected) 2.dp else 1.dp, if (selected) color else fg.copy(alpha = 0.15f), shape)
            .tvFocus()
            .clickable { onClick() }.padding(16.dp),
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(color))
        Text(name, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
        Text(
            if (selected) "ACTIVE" else "TAP TO USE",
            color = if (selected) color else fg.copy(alpha = 0.5f),
            fontSize = 10.tsp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.2.sp,
            modifier = Modifier.padding(top = 3.dp),
        )
    }
}
