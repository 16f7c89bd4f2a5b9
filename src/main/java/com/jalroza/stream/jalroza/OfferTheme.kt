/*
 * Holds the colour ints, typefaces and a rounded-button flag that together style one offer screen.
 */
package com.jalroza.stream.jalroza

import android.graphics.Typeface

class OfferTheme(
    val bgTop: Int,
    val bgBot: Int,
    val kicker: Int,
    val price: Int,
    val text: Int,
    val muted: Int,
    val btnA: Int,
    val btnB: Int,
    val btnText: Int,
    val chip: Int,
    val kickerFont: Typeface,
    val priceFont: Typeface,
    val roundBtn: Boolean = false,
)
