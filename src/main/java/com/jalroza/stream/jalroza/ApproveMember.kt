/*
 * Approves a pending member, shows any error as a toast, then reloads the member list.
 */
package com.jalroza.stream.jalroza

internal suspend fun WatchTogetherDialog.approveMember(m: WatchTogetherDialog.Mem) {
    val r = JalrozaRooms.approve(code, m.id)
    if (!r.ok) toast(r.error)
    refreshMembers()
}
