package com.jalroza.stream.jalroza

import com.jalroza.stream.TvSeriesLoadResponse

/** Apply the base fields shared by every TV-series LoadResponse. */
fun applyTvSeriesLoadBase(
    r: TvSeriesLoadResponse,
    poster: String?,
    backdrop: String?,
    plot: String?,
    year: Int?,
) {
    // Every field is overwritten, even with null, so callers pass existing values to keep them.
    r.posterUrl = poster
    r.backgroundPosterUrl = backdrop
    r.plot = plot
    r.year = year
}
