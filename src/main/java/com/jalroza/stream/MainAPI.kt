/*
 * Defines the shared JSON mappers and HTTP client, the provider base class and the result types
 * providers build. A provider overrides MainAPI's hooks: getMainPage fills home rows, search and
 * load return SearchResponse and LoadResponse objects, and loadLinks hands subtitles and links to
 * its callbacks. The new* extension functions stamp each result with the provider's name as
 * apiName, and the search builders pass urls through fixUrl.
 */
package com.jalroza.stream

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.jalroza.stream.utils.ExtractorLink
import stubs.http.Requests
import kotlinx.serialization.json.Json

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in a
 * reply do not break parsing.
 */
val mapper: JsonMapper = JsonMapper.builder()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).build()

/**
 * The kotlinx counterpart, with the same tolerance for unknown keys.
 */
val json = Json { ignoreUnknownKeys = true }

/** The HTTP client every provider and the app's API calls go through. */
val app = Requests(mapper = mapper)

enum class TvType { Movie, TvSeries }

enum class SearchQuality {
    FourK, BlueRay, Cam, CamRip, DVD, HD, HQ, HdCam, Telecine, Telesync, WorkPrint, SD, UHD, SDR, HDR, WebRip,
}

/** A content provider: its home page rows, search, title details and playable links. */
abstract class MainAPI {
    open var name = "NONE"
    open var mainUrl = "NONE"
    open var lang = "en"
    open var canBeOverridden = true
    open val hasMainPage = false
    open val mainPage = listOf<MainPageData>()
    open val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    /**
     * The base hooks return null or false, so a provider that does not override one offers nothing
     * for that call.
     */
    open suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

    open suspend fun search(query: String): List<SearchResponse>? = null

    open suspend fun load(url: String): LoadResponse? = null

    /**
     * Subtitles and links arrive through the two callbacks, any number of each; the base returns
     * false without calling either.
     */
    open suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean = false

    internal fun fixUrl(url: String): String = when {
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("//") -> "https:$url"
        url.startsWith("/") -> mainUrl.trimEnd('/') + url
        else -> mainUrl.trimEnd('/') + "/" + url
    }
}

data class MainPageData(val name: String, val data: String)

data class MainPageRequest(val name: String, val data: String)

/** Pairs of (data, name), one main page section each. */
fun mainPageOf(vararg elements: Pair<String, String>): List<MainPageData> =
    elements.map { (data, name) -> MainPageData(name, data) }

data class HomePageList(val name: String, val list: List<SearchResponse>, val isHorizontalImages: Boolean = false)

data class HomePageResponse(val items: List<HomePageList>, val hasNext: Boolean = false)

/**
 * hasNext defaults to false.
 */
fun MainAPI.newHomePageResponse(list: List<HomePageList>, hasNext: Boolean = false) = HomePageResponse(list, hasNext)

/**
 * Single-row form: list becomes one HomePageList called name, with isHorizontalImages false.
 */
fun MainAPI.newHomePageResponse(name: String, list: List<SearchResponse>, hasNext: Boolean = false) =
    newHomePageResponse(listOf(HomePageList(name, list)), hasNext)

/**
 * Only the two subclasses below exist; posterUrl and year are mutable so a builder's initializer
 * can fill them.
 */
sealed class SearchResponse(val name: String, val url: String, val apiName: String, val type: TvType) {
    var posterUrl: String? = null
    var year: Int? = null
}

class MovieSearchResponse(name: String, url: String, apiName: String, type: TvType) : SearchResponse(name, url, apiName, type)

class TvSeriesSearchResponse(name: String, url: String, apiName: String, type: TvType) : SearchResponse(name, url, apiName, type)

/**
 * With fix true the url goes through fixUrl, so providers may pass relative hrefs; the initializer
 * runs on the new object after construction.
 */
fun MainAPI.newMovieSearchResponse(
    name: String, url: String, type: TvType = TvType.Movie, fix: Boolean = true,
    initializer: MovieSearchResponse.() -> Unit = {},
) = MovieSearchResponse(name, if (fix) fixUrl(url) else url, this.name, type).apply(initializer)

fun MainAPI.newTvSeriesSearchResponse(
    name: String, url: String, type: TvType = TvType.TvSeries, fix: Boolean = true,
    initializer: TvSeriesSearchResponse.() -> Unit = {},
) = TvSeriesSearchResponse(name, if (fix) fixUrl(url) else url, this.name, type).apply(initializer)

data class Actor(val name: String, val image: String? = null)

/** A title's details; [MovieLoadResponse.dataUrl] and each [Episode.data] are what loadLinks receives. */
sealed class LoadResponse(val name: String, val url: String, val apiName: String, val type: TvType) {
    var posterUrl: String? = null
    var backgroundPosterUrl: String? = null
    var year: Int? = null
    var plot: String? = null
    var tags: List<String>? = null
    var duration: Int? = null

    /** Out of 10. */
    var score: Double? = null
    var actors: List<Pair<Actor, String?>>? = null
    val trailers = mutableListOf<String>()

    companion object {
        // Rescales to the 10-point range: "4.2" out of 5 gives 4.2 * 10 / 5 = 8.4. A non-numeric
        // string, or a max of zero or less, leaves score null, which also keeps the division away
        // from zero.
        fun addScore(res: LoadResponse, score: String, max: Int) {
            res.score = score.toDoubleOrNull()?.takeIf { max > 0 }?.let { it * 10 / max }
        }

        fun addActors(res: LoadResponse, actors: List<Pair<Actor, String?>>) {
            res.actors = actors
        }

        // Keeps insertion order and skips a url already present, so adding the same link twice
        // leaves one entry.
        fun addTrailer(res: LoadResponse, url: String) {
            if (url !in res.trailers) res.trailers.add(url)
        }
    }
}

class MovieLoadResponse(name: String, url: String, apiName: String, type: TvType, val dataUrl: String) :
    LoadResponse(name, url, apiName, type)

class TvSeriesLoadResponse(name: String, url: String, apiName: String, type: TvType, val episodes: List<Episode>) :
    LoadResponse(name, url, apiName, type)

/**
 * Only data is required; name, season and episode are mutable for newEpisode's initializer.
 */
data class Episode(val data: String, var name: String? = null, var season: Int? = null, var episode: Int? = null)

fun MainAPI.newEpisode(data: String, initializer: Episode.() -> Unit = {}) = Episode(data).apply(initializer)

fun MainAPI.newMovieLoadResponse(
    name: String, url: String, type: TvType, dataUrl: String, initializer: MovieLoadResponse.() -> Unit = {},
) = MovieLoadResponse(name, url, this.name, type, dataUrl).apply(initializer)

fun MainAPI.newTvSeriesLoadResponse(
    name: String, url: String, type: TvType, episodes: List<Episode>, initializer: TvSeriesLoadResponse.() -> Unit = {},
) = TvSeriesLoadResponse(name, url, this.name, type, episodes).apply(initializer)

data class SubtitleFile(val lang: String, val url: String)

fun newSubtitleFile(lang: String, url: String, initializer: SubtitleFile.() -> Unit = {}) =
    SubtitleFile(lang, url).apply(initializer)
