/*
 * Shared ARGB colour constants for the lounge UI; each literal is written as an unsigned hex value
 * and narrowed with toInt() so it fits Android's signed Int colour type.
 */
@file:JvmName("LoungeFragmentKt")

package com.jalroza.stream.jalroza

private const val BG     = 0xFF0B0806.toInt()
internal val CARD  = 0xFF1C1612.toInt()
internal val FIELD = 0xFF2A211A.toInt()
internal val MINE  = 0xFF9B1B2A.toInt()
internal val MUTED = 0xFFA89A86.toInt()
internal val RED   = 0xFFC1121F.toInt()
internal val TEXT  = 0xFFF4EAD8.toInt()
internal val AVATARS = intArrayOf(
    0xFF5A2A1E.toInt(), 0xFF3A2A14.toInt(), 0xFF6E2A2A.toInt(),
    0xFF4A3A22.toInt(), 0xFF6A4A1E.toInt(), 0xFF5A1E2A.toInt(),
)
