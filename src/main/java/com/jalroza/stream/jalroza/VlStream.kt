package com.jalroza.stream.jalroza

/** One playable link plus the headers and optional key pair needed to play it. */
data class VlStream(
    val source: String,
    val title: String,
    val url: String,
    val headers: Map<String, String>,
    val kid: String?,
    val key: String?,
)
