/*
 * Draws a full-width rounded settings card with three lines of text, and opens the interests
 * dialog when tapped. The tap handler walks the composition context down to a FragmentActivity
 * because the dialog is shown on one. If no such activity is found, the tap does nothing.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

@Composable
internal fun JalrozaSettingsInterestsCard() {
    val ctx = LocalContext.current
    val gold = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters here: the first padding is an outer margin, clip comes before
    // background and border so both follow the 20dp corners, and the last padding sits inside the
    // clickable area so the whole card, margins excluded, takes the tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .border(1.dp, gold.copy(alpha = 0.25f), shape)
            .tvFocus()
            .clickable {
                // Unwrap the context until the hosting activity is reached
                var c: Context = ctx
                // Stops at the first FragmentActivity, or at the first context that is no longer a
                // wrapper, such as an application context.
                while (c is ContextWrapper && c !is FragmentActivity) c = c.baseContext
                val act = c as? FragmentActivity ?: return@clickable
                JalrozaInterestsDialog.show(act)
            }
            .padding(18.dp),
    ) {
        Text("FOR YOU", color = gold, fontSize = 11.tsp,
            fontFamily = FontFamily.Monospace, letterSpacing = 1.4.sp)
        Text("My interests", modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Home order follows your picks", modifier = Modifier.padding(top = 3.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
    }
}
