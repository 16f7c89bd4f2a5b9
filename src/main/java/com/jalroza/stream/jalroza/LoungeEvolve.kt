package com.jalroza.stream.jalroza

import androidx.core.graphics.ColorUtils

/**
 * Avatar trim color for a streak tier. Below 3 the user's own avatar gets a
 * faint trace, everyone else a faded [gold].
 */
internal object LoungeEvolve {
    /**
     * Tiers are checked from highest to lowest, so the first match wins. A streak of 45 gets gold,
     * and 0 or a negative streak falls to the last two cases.
     */
    fun trim(streak: Int, gold: Int, mine: Boolean): Int = when {
        streak >= 100 -> 0xFFD81F2A.toInt()
        streak >= 30  -> gold
        streak >= 7   -> 0xFFC9C9D6.toInt()
        streak >= 3   -> 0xFFB0703A.toInt()
        mine          -> 0x55D81F2A
        else          -> ColorUtils.setAlphaComponent(gold, 50)
    }
}
