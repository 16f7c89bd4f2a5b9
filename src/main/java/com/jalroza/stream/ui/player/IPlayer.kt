package com.jalroza.stream.ui.player

/** The video player as the player screen, the skin and the TV remote drive it. */
interface IPlayer {
    val position: Long?
    val duration: Long?
    val videoTracks: CurrentTracks

    fun getIsPlaying(): Boolean
    fun handleEvent(event: CSPlayerEvent, source: PlayerEventSource)
    fun seekTo(ms: Long, source: PlayerEventSource)

    /** Moves by [ms] from the current position (negative goes back). */
    fun seekTime(ms: Long, source: PlayerEventSource)

    /** Caps the video size; no arguments lifts the cap ("Auto"). */
    fun setMaxVideoSize(width: Int = Int.MAX_VALUE, height: Int = Int.MAX_VALUE, id: String? = null)
    fun setPreferredAudioTrack(language: String?, id: String? = null, formatIndex: Int? = null)
}
