package com.jalroza.stream.jalroza

/** Requests the HD unlock for an event with the default options. */
internal suspend fun JalrozaLiveFragment.unlockHd(e: VlEvent): VlHdReply? {
    // Only the event id is passed; no other options go through.
    return JalrozaLive.hd(e.id)
}
