package com.jalroza.stream4.state

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Single log entry with its date, level, tag and message.
 */
data class LogItem(
    val date: Instant,
    val level: LogLevel,
    val tag: String,
    val message: String,
    override val uuid: Uuid = Uuid.random()
) : UniqueItem
