/*
 * Denies a pending member, toasts any failure, and refreshes the member list either way.
 */
package com.jalroza.stream.jalroza

internal suspend fun WatchTogetherDialog.denyPendingMember(m: WatchTogetherDialog.Mem) {
    val res = JalrozaRooms.deny(code, m.id)
    if (!res.ok) toast(res.error)
    refreshMembers()
}
