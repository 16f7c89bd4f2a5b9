/*
 * Maps a scene name to an OfferTheme. Fixed colour constants and four bold typefaces are created
 * once, when the object is first used, and are combined per scene in one when expression. Each
 * call to of builds a new OfferTheme. Any string that is not listed falls to the else branch and
 * gets the default palette, including an empty string or a name that differs only in letter case.
 */
package com.jalroza.stream.jalroza

import android.graphics.Typeface

/**
 * Per-scene palette + the fonts that give each offer its look. Pure data.
 */
internal object JalrozaOfferThemes {
    /**
     * Each ARGB literal is a Long because it exceeds Int.MAX_VALUE, and toInt wraps it to the
     * negative Int that Android colour APIs expect. Several scenes share these values, while
     * others pass their own literals in the same argument positions.
     */
    const val INK  = 0xFF2A1205.toInt()
    const val GOLD = 0xFFFFC840.toInt()
    const val RED  = 0xFFC1121F.toInt()
    const val CREAM = 0xFFF5EAD6.toInt()
    const val MUTED = 0xFFC9B79A.toInt()
    const val GOLDD = 0xFFE9B23A.toInt()   // deeper gold
    const val GOLDL = 0xFFFFD66B.toInt()   // brighter gold
    /**
     * The typefaces are built once at initialisation and shared by every theme. Two of them are
     * looked up by family name and two come from the platform's built-in families, all in bold.
     */
    private val COND = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val SERIF = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    private val MONO = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    private val SCRIPT = Typeface.create("cursive", Typeface.BOLD)

    /**
     * Matching uses the exact scene string. The twelfth and thirteenth arguments are typefaces:
     * most scenes use the condensed face for both, birthday pairs script with condensed, chai uses
     * script twice, news pairs serif with condensed, and levelup uses mono twice. Only wheel and
     * chai pass a fourteenth argument, true; every other scene relies on OfferTheme's default for
     * that parameter.
     */
    fun of(scene: String): OfferTheme = when (scene) {
        // scene to palette: each quest reads in its own colours
        "ramadan" -> OfferTheme(0xFF2A0A10.toInt(), 0xFF0B0407.toInt(), GOLDL, GOLD, CREAM, MUTED, GOLDD, GOLDL, INK, GOLDL, COND, COND)
        "eidi"    -> OfferTheme(0xFF3A0D14.toInt(), 0xFF0B0407.toInt(), GOLDL, GOLD, CREAM, MUTED, GOLDD, GOLDL, INK, GOLDL, COND, COND)
        "birthday"-> OfferTheme(0xFF4A1020.toInt(), 0xFF12060A.toInt(), 0xFFFF8AB0.toInt(), GOLD, CREAM, 0xFFB8909A.toInt(), 0xFFFF5A8A.toInt(), 0xFFE63946.toInt(), 0xFFFFFFFF.toInt(), 0xFFFF8AB0.toInt(), SCRIPT, COND)
        "boarding"-> OfferTheme(0xFF7A1E2A.toInt(), 0xFF2A0A10.toInt(), 0xFFFFD9A0.toInt(), GOLD, CREAM, 0xFFFFE2C8.toInt(), INK, 0xFF4A2410.toInt(), GOLDL, 0xFFFFD9A0.toInt(), COND, COND)
        "scratch" -> OfferTheme(0xFF2A0C10.toInt(), 0xFF1A0A0C.toInt(), GOLDL, GOLD, CREAM, MUTED, RED, 0xFFE63946.toInt(), 0xFFFFFFFF.toInt(), GOLDL, COND, COND)
        "midnight"-> OfferTheme(0xFF120812.toInt(), 0xFF060305.toInt(), GOLDL, GOLD, CREAM, MUTED, GOLDD, GOLDL, INK, GOLDL, COND, COND)
        "wheel"   -> OfferTheme(0xFF3A0D14.toInt(), 0xFF0B0407.toInt(), GOLDL, GOLD, CREAM, MUTED, GOLDD, GOLDL, INK, GOLDL, COND, COND, true)
        "news"    -> OfferTheme(0xFFF3EAD8.toInt(), 0xFFEDE2CC.toInt(), RED, RED, 0xFF141010.toInt(), 0xFF5A4E42.toInt(), RED, RED, 0xFFFFFFFF.toInt(), RED, SERIF, COND)
        "sixer"   -> OfferTheme(0xFF0A0C14.toInt(), 0xFF060306.toInt(), GOLDL, GOLD, CREAM, MUTED, GOLDD, GOLDL, INK, GOLDL, COND, COND)
        "chai"    -> OfferTheme(0xFF2B1A14.toInt(), 0xFF1A0F0B.toInt(), 0xFFFFD9A0.toInt(), GOLDL, CREAM, 0xFFB89A80.toInt(), 0xFFFFD9A0.toInt(), 0xFFFFE6C2.toInt(), 0xFF2B1A14.toInt(), 0xFFFFD9A0.toInt(), SCRIPT, SCRIPT, true)
        "levelup"-> OfferTheme(0xFF07040A.toInt(), 0xFF07040A.toInt(), GOLDL, GOLD, CREAM, 0xFF9A8A9A.toInt(), RED, RED, 0xFFFFFFFF.toInt(), GOLDL, MONO, MONO)
        "haunted"-> OfferTheme(0xFF1A0A1E.toInt(), 0xFF0A0508.toInt(), 0xFFFF7A1A.toInt(), GOLD, CREAM, MUTED, GOLDD, GOLDL, INK, GOLDL, COND, COND)
        "blackout"-> OfferTheme(0xFF0A0405.toInt(), 0xFF050304.toInt(), 0xFFFF3B4A.toInt(), GOLD, CREAM, MUTED, RED, 0xFFE63946.toInt(), 0xFFFFFFFF.toInt(), GOLDL, COND, COND)
        "azadi"   -> OfferTheme(0xFF022A14.toInt(), 0xFF011A0C.toInt(), 0xFFFFFFFF.toInt(), GOLDL, 0xFFC8F0D0.toInt(), 0xFF8FC49C.toInt(), 0xFFFFFFFF.toInt(), 0xFFE8F5EC.toInt(), 0xFF01411C.toInt(), 0xFFC8F0D0.toInt(), COND, COND)
        else      -> OfferTheme(0xFF2A0C10.toInt(), 0xFF0B0708.toInt(), GOLDL, GOLD, CREAM, MUTED, GOLDD, GOLDL, INK, GOLDL, COND, COND)
    }
}
