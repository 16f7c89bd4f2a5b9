package com.jalroza.stream.jalroza

/** A quote: the [name] it is attributed to and its [body]. */
internal data class Quote(val name: String, val body: String)
