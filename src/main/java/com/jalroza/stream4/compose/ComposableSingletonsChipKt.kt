/*
 * Holds a shared composable lambda that draws the check icon with no padding and no content
 * description.
 */
package com.jalroza.stream4.compose

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.check
import org.jetbrains.compose.resources.painterResource

object ComposableSingletonsChipKt {
    /**
     * Has the shape of AnimatedVisibility content and draws the same icon that WhiteFilterChip
     * builds inline.
     */
    internal val checkIconLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Icon(painter = painterResource(Res.drawable.check), contentDescription = null)
    }
}
