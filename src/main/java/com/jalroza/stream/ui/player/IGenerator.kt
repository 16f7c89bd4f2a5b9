package com.jalroza.stream.ui.player

import com.jalroza.stream.SubtitleFile
import com.jalroza.stream.ui.result.ResultEpisode
import com.jalroza.stream.utils.ExtractorLink

/** What the player plays: the episodes it can step through and the links of the current one. */
interface IGenerator {
    val episodes: List<ResultEpisode>
    var index: Int

    /** False when no link came back. */
    suspend fun generateLinks(linkCallback: (ExtractorLink) -> Unit, subtitleCallback: (SubtitleFile) -> Unit): Boolean
}

val IGenerator.current: ResultEpisode? get() = episodes.getOrNull(index)
