/*
 * Holds a shared composable lambda that draws the check icon with 5 dp of end padding.
 */
package com.jalroza.stream4.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.check
import org.jetbrains.compose.resources.painterResource

object ComposableSingletonsButtonKt {
    /**
     * Typed as an AnimatedVisibilityScope extension, so it can be passed straight in as
     * AnimatedVisibility content; the padding leaves a gap after the icon.
     */
    internal val checkIconLambda: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Icon(
                painter = painterResource(Res.drawable.check),
                contentDescription = null,
                modifier = Modifier.padding(end = 5.dp)
            )
        }
}
