package com.jalroza.stream.jalroza

/** The live-events feed, split into live, upcoming and finished events. */
data class VlList(
    val premium: Boolean,
    val hdCost: Int,
    val freeHeight: Int,
    val balance: Int,
    val live: List<VlEvent>,
    val upcoming: List<VlEvent>,
    val finished: List<VlEvent>,
)
