/*
 * Hands a fixed set of links and subtitles to the player in one pass, subtitles first; with no
 * episodes, current is null, and the result says whether any link exists.
 */
package com.jalroza.stream.ui.player

import com.jalroza.stream.SubtitleFile
import com.jalroza.stream.ui.result.ResultEpisode
import com.jalroza.stream.utils.ExtractorLink

/** Plays links already in hand (a live stream), with no episodes. */
class ExtractorLinkGenerator(private val links: List<ExtractorLink>, private val subtitles: List<SubtitleFile>) : IGenerator {
    override val episodes: List<ResultEpisode> = emptyList()
    override var index = 0

    override suspend fun generateLinks(linkCallback: (ExtractorLink) -> Unit, subtitleCallback: (SubtitleFile) -> Unit): Boolean {
        subtitles.forEach(subtitleCallback)
        links.forEach(linkCallback)
        return links.isNotEmpty()
    }
}
