package com.jalroza.stream.jalroza

/** Fetches an event's stream. */
internal suspend fun JalrozaLiveFragment.openStreamReply(e: VlEvent): VlStreamReply? = JalrozaLive.stream(e.id)
