/*
 * The host closes the room and anyone else leaves it; both then end the room locally.
 */
package com.jalroza.stream.jalroza

internal suspend fun WatchTogetherDialog.endRoom(host: Boolean, c: String) {
    if (host) JalrozaRooms.close(c) else JalrozaRooms.leave(c)
    roomEnded(null)
}
