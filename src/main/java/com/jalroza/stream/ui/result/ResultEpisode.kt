package com.jalroza.stream.ui.result

import com.jalroza.stream.TvType

/** One playable item of a title page: a movie or an episode, with the data its provider's loadLinks takes. */
data class ResultEpisode(
    val headerName: String,
    val name: String?,
    val poster: String?,
    val episode: Int,
    val season: Int?,
    val data: String,
    val apiName: String,
    val id: Int,
    val index: Int,
    val tvType: TvType,
    val parentId: Int,
)

fun buildResultEpisode(
    headerName: String,
    name: String? = null,
    poster: String? = null,
    episode: Int,
    season: Int? = null,
    data: String,
    apiName: String,
    id: Int,
    index: Int,
    tvType: TvType,
    parentId: Int,
) = ResultEpisode(headerName, name, poster, episode, season, data, apiName, id, index, tvType, parentId)
