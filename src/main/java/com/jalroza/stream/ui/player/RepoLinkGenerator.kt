package com.jalroza.stream.ui.player

import com.jalroza.stream.APIHolder
import com.jalroza.stream.SubtitleFile
import com.jalroza.stream.ui.result.ResultEpisode
import com.jalroza.stream.utils.ExtractorLink

/** Plays episodes of a title: the links come from the episode's provider ([ResultEpisode.apiName]). */
class RepoLinkGenerator(override val episodes: List<ResultEpisode>, override var index: Int = 0) : IGenerator {
    override suspend fun generateLinks(linkCallback: (ExtractorLink) -> Unit, subtitleCallback: (SubtitleFile) -> Unit): Boolean {
        val ep = current ?: return false
        val api = APIHolder.apis.withLock { APIHolder.apis.firstOrNull { it.name == ep.apiName } } ?: return false
        return api.loadLinks(ep.data, false, subtitleCallback, linkCallback)
    }
}
