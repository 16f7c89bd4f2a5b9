package com.jalroza.stream.ui.player

/** One video rendition of the playing stream. */
data class VideoTrack(val id: String?, val label: String?, val language: String?, val width: Int?, val height: Int?)

/** One audio track; [formatIndex] is its place in its track group. */
data class AudioTrack(val id: String?, val label: String?, val language: String?, val formatIndex: Int?)

/** The tracks of the playing stream and the audio track in use. */
data class CurrentTracks(
    val allVideoTracks: List<VideoTrack>,
    val allAudioTracks: List<AudioTrack>,
    val currentAudioTrack: AudioTrack?,
)
