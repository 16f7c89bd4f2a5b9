package com.jalroza.stream.jalroza

import com.jalroza.stream.MovieLoadResponse

/** Apply the base fields shared by every movie LoadResponse. */
fun applyMovieLoadBase(
    r: MovieLoadResponse,
    poster: String?,
    backdrop: String?,
    plot: String?,
    year: Int?,
) {
    // Nulls are assigned as given, clearing any value already set on r.
    r.posterUrl = poster
    r.backgroundPosterUrl = backdrop
    r.plot = plot
    r.year = year
}
