package com.jalroza.stream.ui.player

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.jalroza.stream.SubtitleFile
import com.jalroza.stream.utils.DrmExtractorLink
import com.jalroza.stream.utils.ExtractorLink
import com.jalroza.stream.utils.ExtractorLinkType
import org.json.JSONArray
import org.json.JSONObject

/** [IPlayer] over a media3 ExoPlayer: one link at a time, with its headers, side-loaded subtitles and ClearKey. */
class Media3Player(context: Context) : IPlayer {
    val exo: ExoPlayer = ExoPlayer.Builder(context).build()
    private var subs: List<SubtitleFile> = emptyList()

    fun play(link: ExtractorLink, subtitles: List<SubtitleFile>, startMs: Long) {
        subs = subtitles
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(link.headers + (if (link.referer.isBlank()) emptyMap() else mapOf("referer" to link.referer)))
        val factory = DefaultMediaSourceFactory(http)
        if (link is DrmExtractorLink && link.kid != null && link.key != null) {
            val keys = JSONObject().put("type", "temporary").put("keys", JSONArray().put(
                JSONObject().put("kty", "oct").put("kid", b64(link.kid!!)).put("k", b64(link.key!!))))
            val drm = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(link.uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(keys.toString().toByteArray()))
            factory.setDrmSessionManagerProvider { drm }
        }
        val item = MediaItem.Builder().setUri(link.url)
            .setMimeType(when (link.type) {
                ExtractorLinkType.DASH -> MimeTypes.APPLICATION_MPD
                ExtractorLinkType.M3U8 -> MimeTypes.APPLICATION_M3U8
                ExtractorLinkType.VIDEO -> null
            })
            .setSubtitleConfigurations(subtitles.map {
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url)).setId(it.url)
                    .setMimeType(if (it.url.substringBefore('?').endsWith(".srt")) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT)
                    .setLanguage(it.lang).setLabel(it.lang).build()
            })
            .build()
        exo.setMediaSource(factory.createMediaSource(item), startMs.coerceAtLeast(0))
        exo.prepare()
        exo.playWhenReady = true
    }

    // ClearKey wants base64url; hex ids and keys are converted.
    private fun b64(v: String): String {
        if (!v.matches(Regex("[0-9a-fA-F]{32}"))) return v
        val bytes = v.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /** Shows subtitle [index] of the list given to [play]; -1 turns subtitles off. */
    fun selectSubtitle(index: Int) {
        val sub = subs.getOrNull(index)
        val p = exo.trackSelectionParameters.buildUpon()
        if (sub == null) {
            p.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            p.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setPreferredTextLanguage(sub.lang)
            exo.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.getTrackFormat(0).id == sub.url }
                ?.let { p.setOverrideForType(TrackSelectionOverride(it.mediaTrackGroup, 0)) }
        }
        exo.trackSelectionParameters = p.build()
    }

    /** The subtitle shown now, as an index of the list given to [play], or -1. */
    fun currentSubtitle(): Int {
        val g = exo.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected } ?: return -1
        return subs.indexOfFirst { it.url == g.getTrackFormat(0).id }
    }

    fun release() = exo.release()

    override val position: Long? get() = exo.currentPosition
    override val duration: Long? get() = exo.duration.takeIf { it != C.TIME_UNSET }

    override val videoTracks: CurrentTracks
        get() {
            val videos = ArrayList<VideoTrack>()
            val audios = ArrayList<AudioTrack>()
            var current: AudioTrack? = null
            for (g in exo.currentTracks.groups) for (i in 0 until g.length) {
                val f = g.getTrackFormat(i)
                when (g.type) {
                    C.TRACK_TYPE_VIDEO -> videos.add(VideoTrack(f.id, f.label, f.language, f.width.takeIf { it > 0 }, f.height.takeIf { it > 0 }))
                    C.TRACK_TYPE_AUDIO -> AudioTrack(f.id, f.label, f.language, i).let {
                        audios.add(it)
                        if (g.isTrackSelected(i)) current = it
                    }
                }
            }
            return CurrentTracks(videos, audios, current)
        }

    override fun getIsPlaying(): Boolean = exo.isPlaying

    override fun handleEvent(event: CSPlayerEvent, source: PlayerEventSource) {
        when (event) {
            CSPlayerEvent.Pause -> exo.pause()
            CSPlayerEvent.Play -> exo.play()
            CSPlayerEvent.PlayPauseToggle -> if (exo.playWhenReady) exo.pause() else exo.play()
        }
    }

    override fun seekTo(ms: Long, source: PlayerEventSource) = exo.seekTo(ms)

    override fun seekTime(ms: Long, source: PlayerEventSource) = exo.seekTo((exo.currentPosition + ms).coerceAtLeast(0))

    override fun setMaxVideoSize(width: Int, height: Int, id: String?) {
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().setMaxVideoSize(width, height).build()
    }

    override fun setPreferredAudioTrack(language: String?, id: String?, formatIndex: Int?) {
        val p = exo.trackSelectionParameters.buildUpon().setPreferredAudioLanguage(language)
        val group = exo.currentTracks.groups.firstOrNull { g ->
            g.type == C.TRACK_TYPE_AUDIO && (0 until g.length).any { g.getTrackFormat(it).id == id }
        }
        if (group != null && formatIndex != null && formatIndex < group.length) {
            p.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, formatIndex))
        }
        exo.trackSelectionParameters = p.build()
    }
}
