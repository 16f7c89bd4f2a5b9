/*
 * Holds composable lambdas, each created once as a field of a singleton object: three empty
 * RowScope content blocks and one block that draws a close icon.
 */
package com.priverix.material

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.jalroza.stream4.generated.resources.Res
import com.jalroza.stream4.generated.resources.cancel
import com.jalroza.stream4.generated.resources.close
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

object ComposableSingletonsAppBar {
    /**
     * Empty row content; lambda1678515015 and lambda313497204 below are identical.
     */
    internal val lambda34840352: @Composable() (RowScope.() -> Unit) = {}

    internal val lambda1678515015: @Composable() (RowScope.() -> Unit) = {}

    internal val lambda313497204: @Composable() (RowScope.() -> Unit) = {}

    /**
     * Draws the close drawable, with the cancel string as its accessibility description.
     */
    internal val lambda1697945934: @Composable() (() -> Unit) = {
        Icon(
            painter = painterResource(Res.drawable.close),
            contentDescription = stringResource(Res.string.cancel)
        )
    }
}
