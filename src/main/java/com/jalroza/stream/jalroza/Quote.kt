package com.jalroza.stream.jalroza

/** A quote: the [name] it is attributed to and its [body]. */
private data class Quote(val name: String, val body: String)
