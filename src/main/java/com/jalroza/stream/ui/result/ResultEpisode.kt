package com.jalroza.stream.ui.result

import com.jalroza.stream.TvType

/** One playable item of a title page: a movie or an episode, with the provider's link data. */
data class ResultEpisode(
    val headerName: String?,
    val poster: String?,
    val episode: Int,
    val season: Int?,
    val data: String,
    val apiName: String,
    val tvType: TvType,
)
