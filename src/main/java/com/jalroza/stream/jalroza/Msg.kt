/*
 * Holds one chat message as immutable values, including sender, badge colours, body, timestamp,
 * quote and reaction data.
 */
package com.jalroza.stream.jalroza

internal data class Msg(
    val id: Int, val uid: Int, val name: String, val admin: Boolean,
    val badge: String, val badgeColor: Int,
    val badgeBorder: Int,
    val body: String, val ts: Long,
    val mentionsMe: Boolean,
    val quote: Quote?,
    val reactions: List<Pair<String, Int>>,
    val mine: Set<String>
)
