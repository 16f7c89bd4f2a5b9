package com.jalroza.stream.jalroza

/** Fetches an event's stream for the unlock flow. */
internal suspend fun JalrozaLiveFragment.unlockStream(e: VlEvent): VlStreamReply? {
    // Same request as openStreamReply: the stream is fetched by event id only.
    return JalrozaLive.stream(e.id)
}
