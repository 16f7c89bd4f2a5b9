/*
 * Plain immutable holder of eight constructor values, with no behaviour.
 */
package com.jalroza.stream.jalroza

internal class HeroData(
    val name: String, val premium: Boolean, val plan: String, val until: String, val credits: Int, val titles: Int,
    val avatar: String, val streak: Int
)
