package com.jalroza.stream.ui.settings

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter

/**
 * Monochrome chip painter: draws an inner asset tinted to [tint], inset over a rounded-rect
 * fill of the same tint at low alpha.
 */
class JalrozaChipPainter(
    private val inner: Painter,
    private val tint: Color,
) : Painter() {

    override val intrinsicSize: Size = Size(102f, 102f)

    override fun DrawScope.onDraw() {
        // Only the width sets the radius and inset. On a non-square area the fill still spans the
        // full height while the inner asset stays square.
        val w = size.width
        drawRoundRect(
            color = tint.copy(alpha = 0.16f),
            cornerRadius = CornerRadius(w * 0.32f),
        )
        val innerSize = w * 0.52f
        // Centers the inner asset: at width 102 it is 53.04 wide, offset 24.48 on each axis.
        val offset = (w - innerSize) / 2f
        translate(offset, offset) {
            with(inner) {
                draw(
                    Size(innerSize, innerSize),
                    colorFilter = ColorFilter.tint(tint),
                )
            }
        }
    }
}
