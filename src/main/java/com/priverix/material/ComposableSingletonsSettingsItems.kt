/*
 * Holds a preview composable that shows BaseSliderItem inside a Surface, driven by a locally
 * remembered integer.
 */
package com.priverix.material

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.preview
import org.jetbrains.compose.resources.painterResource

object ComposableSingletonsSettingsItems {
    internal val lambda770961267: @Composable() (() -> Unit) = {
        var state by remember { mutableIntStateOf(0) }
        Surface {
            // The slider covers 0 to 10. A state of 0 shows "Auto" and any other value shows its
            // number, so 3 reads "3".
            BaseSliderItem(
                value = state,
                valueRange = 0..10,
                onChange = remember {
                    {
                        // Wrapped in remember so the same callback instance survives
                        // recomposition. Writing state triggers recomposition with the new value
                        // and label.
                        state = it
                    }
                },
                label = "Item per row",
                showValue = if (state == 0) "Auto" else state.toString(),
                modifier = Modifier.padding(
                    horizontal = SettingsItemsPaddings.horizontal,
                    vertical = SettingsItemsPaddings.vertical
                ),
                icon = painterResource(Res.drawable.preview)
            )
        }
    }
}
