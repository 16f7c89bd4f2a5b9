package com.jalroza.stream.jalroza

/** Result of fetching an event's playable links. */
data class VlStreamReply(
    val ok: Boolean,
    val error: String?,
    val message: String?,
    val maxHeight: Int?,
    val hdUnlocked: Boolean,
    val premium: Boolean,
    val cost: Int,
    val balance: Int,
    val streams: List<VlStream>,
)
