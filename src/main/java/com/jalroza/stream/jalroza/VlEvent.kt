/*
 * A data class, so instances compare by value; the defaults let callers leave out the presence,
 * reminder and chat fields, which then read as zero or empty.
 */
package com.jalroza.stream.jalroza

data class VlEvent(
    val id: Int,
    val sport: String,
    val league: String,
    val teamA: String,
    val teamB: String,
    val startsAt: String?,
    val status: String,
    val poster: String?,
    val sources: Int,
    val hdOwned: Boolean,
    val preMatch: Boolean = false,
    val viewers: Int = 0,
    val friendCount: Int = 0,
    val friendNames: List<String> = emptyList(),
    val reminders: Int = 0,
    val chatCount: Int = 0,
    val chatName: String = "",
    val chatBody: String = "",
)
