/*
 * Draws the premium promotion card in settings: a rounded panel shaded from translucent primary
 * colour into the background colour, holding a label, a headline, a short pitch and a caption
 * styled like a button. Tapping anywhere on the card finds the hosting FragmentActivity and shows
 * ShopDialog through that activity's fragment manager under the tag jalroza_shop. Without such an
 * activity the tap is ignored.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

@Composable
internal fun JalrozaSettingsPremiumCard() {
    val ctx = LocalContext.current
    val gold = MaterialTheme.colorScheme.primary
    val dark = MaterialTheme.colorScheme.background
    val text = MaterialTheme.colorScheme.onBackground
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 18.dp)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        gold.copy(alpha = 0.45f),
                        dark,
                    )
                )
            )
            .border(1.dp, gold.copy(alpha = 0.35f), shape)
            .tvFocus()
            .clickable {
                // Unwrap the context until the hosting activity is reached
                var c: Context = ctx
                while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
                // The as? cast yields null when the loop ended on a context that is not a
                // FragmentActivity, and the click then returns without opening anything.
                val act = c as? FragmentActivity ?: return@clickable
                ShopDialog().show(act.supportFragmentManager, "jalroza_shop")
            }
            .padding(18.dp),
    ) {
        Text("PREMIUM", color = gold, fontSize = 11.tsp,
            fontFamily = FontFamily.Monospace, letterSpacing = 1.4.sp)
        Text("Watch in full quality", modifier = Modifier.padding(top = 6.dp),
            color = text, fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold)
        Text(
            "Extend or upgrade in the shop. Premium unlocks 4K and free downloads.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp,
        )
        // This caption only looks like a button: it has no click handler of its own, so taps on it
        // reach the card's handler. Its colours swap the theme's onBackground and background, so
        // it stands out in inverted colours against the card.
        Text(
            "OPEN SHOP",
            modifier = Modifier
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(text)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            color = dark, fontSize = 12.sp,
            fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
    }
}
