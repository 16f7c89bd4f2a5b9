package com.jalroza.stream.jalroza

/** One poster of the wall: its image URL and its group key ("t"). */
internal data class WTile(val url: String, val type: String)
