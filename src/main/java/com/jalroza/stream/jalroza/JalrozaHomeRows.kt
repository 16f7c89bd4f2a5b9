package com.jalroza.stream.jalroza

// Hands a pending row request from one screen to another.
object JalrozaHomeRows {
    /** Pending request as (kind, key, title); cleared once taken. */
    @Volatile private var pending: Triple<String, String, String>? = null
    @Volatile var liveId = 0

    fun setPending(kind: String, key: String, title: String) {
        pending = Triple(kind, key, title)
    }

    fun takePending(): Triple<String, String, String>? {
        // Clears the slot after reading, so a later call returns null until setPending runs again.
        val pending = pending
        this.pending = null
        return pending
    }
}
