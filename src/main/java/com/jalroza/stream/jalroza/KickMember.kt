/*
 * Kicks the member at index i of others, shows any error as a toast, then reloads the member list.
 */
package com.jalroza.stream.jalroza

internal suspend fun WatchTogetherDialog.kickMember(others: List<WatchTogetherDialog.Mem>, i: Int) {
    val r = JalrozaRooms.kick(code, others[i].id)
    if (!r.ok) toast(r.error)
    refreshMembers()
}
