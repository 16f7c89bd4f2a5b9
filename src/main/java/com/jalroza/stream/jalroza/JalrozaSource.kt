/*
 * Connects a catalog JSON API to the streaming app's provider interface: it builds home rows,
 * search results, detail pages and playable links from JSON objects returned by JalrozaApi. Each
 * search card carries its whole catalog object as a JSON string, and load parses that string back.
 * loadBase turns it into movie or episode data of the form {"c": contentId, "e": episodeId}, and
 * loadLinks reads those keys to ask the playback endpoint for sources. Along the way it updates
 * shared singletons (JalrozaHomeCache, JalrozaRows.ctx, JalrozaWatching) that other code reads.
 * The free function str is used throughout to read optional string fields.
 */
package com.jalroza.stream.jalroza

import com.fasterxml.jackson.core.type.TypeReference
import com.jalroza.stream.Actor
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.HomePageList
import com.jalroza.stream.HomePageResponse
import com.jalroza.stream.LoadResponse
import com.jalroza.stream.MainAPI
import com.jalroza.stream.MainPageRequest
import com.jalroza.stream.SearchResponse
import com.jalroza.stream.SubtitleFile
import com.jalroza.stream.TvType
import com.jalroza.stream.json
import com.jalroza.stream.mainPageOf
import com.jalroza.stream.mapper
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.newEpisode
import com.jalroza.stream.newHomePageResponse
import com.jalroza.stream.newMovieLoadResponse
import com.jalroza.stream.newMovieSearchResponse
import com.jalroza.stream.newSubtitleFile
import com.jalroza.stream.newTvSeriesLoadResponse
import com.jalroza.stream.newTvSeriesSearchResponse
import com.jalroza.stream.utils.DataStore
import com.jalroza.stream.utils.ExtractorLink
import com.jalroza.stream.utils.ExtractorLinkType
import com.jalroza.stream.utils.newExtractorLink
import java.net.URLDecoder
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerializationException
import org.json.JSONArray
import org.json.JSONObject

class JalrozaSource : MainAPI() {
    override var name = "Jalroza"
    override var mainUrl = "https://control.mediahost.example"
    override var lang = "en"
    override var canBeOverridden = false
    override val hasMainPage = true
    override val mainPage = mainPageOf("home" to "Home")
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    // "Home" paints from the cached snapshot when there is one and refreshes it in the
    // background; otherwise it fetches, falling back to the copy saved in DataStore.
    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? {
        // Any request other than "home" is a query string of catalog filters, served page by page
        // by getMainPageLegacy.
        if (request.data != "home") return getMainPageLegacy(page, request)

        val nativeCached = JalrozaHomeCache.read()
        val pair = if (nativeCached != null) {
            // With a cached snapshot, no fetch happens here, so fetched stays null and the
            // snapshot itself becomes the payload below.
            JalrozaHomeCache.refresh()
            null to JalrozaHomeCache.wn
        } else {
            coroutineScope {
                // home rows plus the "Watching now" list
                val home = JalrozaApi.get("/catalog/home")
                home to home?.optJSONArray("watching")
            }
        }

        val fetched = pair.first
        val fetchedWatching = pair.second
        val payload = when {
            fetched != null -> {
                // Only a fresh fetch is written back; a missing watching list is stored as an
                // empty array.
                JalrozaHomeCache.save(fetched, fetchedWatching ?: JSONArray())
                fetched
            }
            nativeCached != null -> nativeCached
            else -> readHomeCache()
        }


        val out = arrayListOf<HomePageList>()
        // A null payload skips every row, leaving out empty for the fallback below.
        payload?.let { catalog ->
            catalog.optJSONArray("hero")?.takeIf { it.length() > 0 }?.let { hero ->
                out.add(HomePageList("Recommendations", (0 until hero.length()).map { i ->
                    hero.getJSONObject(i).let { c ->
                        toSearch(c).also { p -> str(c, "backdrop")?.takeIf { it.isNotBlank() }?.let { p.posterUrl = it } }
                    }
                }, true))
            }
            // A malformed watching entry abandons the whole "Watching now" row but not the other
            // rows.
            try {
                val list = fetchedWatching
                if (list != null && list.length() > 0) {
                    out.add(HomePageList("Watching now", (0 until list.length()).mapNotNull { i -> toWatching(list.getJSONObject(i)) }))
                }
            } catch (_: Exception) {}
            catalog.optJSONArray("rows")?.let { rs ->
                for (i in 0 until rs.length()) {
                    val row = rs.getJSONObject(i)
                    val t = row.optString("title")
                    // Keyed by row title, so two rows with the same title leave only the last
                    // row's context.
                    JalrozaRows.ctx[t] = JalrozaRows.Ctx(
                        row.optBoolean("auto", false),
                        str(row, "channel"),
                        str(row, "genre"),
                        str(row, "country"),
                    )
                    addList(out, t, row.optJSONArray("items"))
                    // "Watch on" sits right after the Hollywood row
                    if (row.optString("title") == "Hollywood") {
                        // Added only when cards returns non-null, and only after a row titled
                        // exactly "Hollywood".
                        JalrozaWatchOnRow.cards(this@JalrozaSource)?.let {
                            out.add(HomePageList("Watch on", it))
                        }
                    }
                }
            }
        }
        // Reaching past this means no rows were produced, so a single page of the 30 latest movies
        // is shown with no further pages.
        if (out.isNotEmpty()) return newHomePageResponse(out, false)

        val resp = JalrozaApi.get("/catalog/latest", mapOf("type" to "movie", "page" to "1", "per_page" to "30")) ?: return null
        val results = resp.optJSONArray("results") ?: return null
        return newHomePageResponse("Latest Movies", (0 until results.length()).map { toSearch(results.getJSONObject(it)) }, false)
    }

    private fun addList(out: ArrayList<HomePageList>, title: String, items: JSONArray?) {
        // Empty or missing item arrays add no row, so blank rows never appear.
        if (items == null || items.length() == 0) return
        out.add(HomePageList(title, (0 until items.length()).map { toSearch(items.getJSONObject(it)) }))
    }

    private suspend fun getMainPageLegacy(page: Int, request: MainPageRequest): HomePageResponse? {
        // For example, "type=movie&genre=drama" becomes {type=movie, genre=drama}; pieces without
        // "=" are dropped, and the page and per_page added next replace any same-named keys.
        val params = request.data.split("&").filter { it.contains("=") }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val resp = JalrozaApi.get("/catalog/latest", params + mapOf("page" to page.toString(), "per_page" to "30")) ?: return null
        val results = resp.optJSONArray("results") ?: return null
        val list = (0 until results.length()).map { toSearch(results.getJSONObject(it)) }
        // A missing pagination object or hasMore flag means no next page.
        val hasNext = resp.optJSONObject("pagination")?.optBoolean("hasMore", false) ?: false
        return newHomePageResponse(request.name, list, hasNext)
    }

    // The whole catalog entry is carried as the search response's data.
    fun toSearch(o: JSONObject): SearchResponse {
        val title = str(o, "title") ?: "Untitled"
        val data = o.toString()
        val poster = str(o, "poster")
        val year = str(o, "releaseYear")?.toIntOrNull()
        // Only the exact type "movie" yields a movie; any other or missing type is treated as a
        // series.
        return if (str(o, "type") == "movie")
            newMovieSearchResponse(title, data, TvType.Movie, false) { posterUrl = poster; this.year = year }
        else
            newTvSeriesSearchResponse(title, data, TvType.TvSeries, false) { posterUrl = poster; this.year = year }
    }

    /**
     * Entries without a link or a title are skipped by returning null, which mapNotNull drops.
     */
    private fun toWatching(o: JSONObject): SearchResponse? {
        val link = str(o, "link") ?: return null
        val title = str(o, "title") ?: return null
        val who = str(o, "name") ?: "Friend"
        val ep = str(o, "episodeLabel")
        // For example, who "Sam", title "Dune" and episode "S1E2" give "Sam: Dune (S1E2)".
        val name = if (ep != null) "$who: $title ($ep)" else "$who: $title"
        val poster = str(o, "poster")
        val isMovie = str(o, "type") == "movie"
        // The link becomes "id", so load and loadBase handle this card like a catalog entry, and
        // "watching": true marks it as a join.
        val data = JSONObject()
            .put("id", link).put("title", title).put("poster", poster ?: "")
            .put("type", if (isMovie) "movie" else "series").put("watching", true)
            .put("who", who)
            .put("avatar", str(o, "avatarPath") ?: "")
            .put("ep", ep ?: "")
            // the host's playback position and duration
            .put("pos", o.optInt("position", 0)).put("dur", o.optInt("duration", 0))
            .toString()

        return if (isMovie) newMovieSearchResponse(name, data, TvType.Movie, false) {
            posterUrl = poster
        } else newTvSeriesSearchResponse(name, data, TvType.TvSeries, false) {
            posterUrl = poster
        }
    }

    override suspend fun search(query: String): List<SearchResponse> {
        // Only the first 50 matches are requested; a failed call or missing results gives an empty
        // list.
        val resp = JalrozaApi.get("/catalog/search", mapOf("q" to query, "page" to "1", "per_page" to "50")) ?: return emptyList()
        val results = resp.optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).map { toSearch(results.getJSONObject(it)) }
    }

    override suspend fun load(url: String): LoadResponse? {
        val load = loadBase(url) ?: return null
        // Watch-together: remember the joined title; any other load of that title clears it.
        try {
            // The url is the JSON data string built by toSearch or toWatching, not a web address.
            val d = JSONObject(url)
            if (d.optBoolean("watching", false)) {
                // pos is scaled by 1000, so a position of 90 is stored as 90000, together with the
                // time of joining.
                JalrozaWatching.join = JalrozaWatching.Join(
                    d.optString("id"), d.optString("ep"),
                    d.optLong("pos", 0) * 1000, d.optString("who", "your friend"),
                    System.currentTimeMillis(),
                )
            } else if (JalrozaWatching.join?.id == d.optString("id")) {
                JalrozaWatching.join = null
            }
        } catch (_: Exception) {}
        // Extra display metadata comes from the API detail.
        str(JSONObject(url), "id")?.let { applyExtras(load, it) }
        // Returned even if applyExtras fails, because that method swallows its own errors.
        return load
    }

    /**
     * Enriches an already built response in place; every field is optional, and any exception
     * leaves the base response unchanged.
     */
    private suspend fun applyExtras(res: LoadResponse, contentId: String) {
        try {
            val meta = JalrozaApi.get("/catalog/$contentId")?.optJSONObject("content") ?: return
            meta.optJSONArray("genres")?.let { g ->
                res.tags = (0 until g.length()).map { g.optString(it) }.filter { it.isNotBlank() }
                    .takeIf { it.isNotEmpty() } ?: res.tags
            }
            val rating = meta.optDouble("rating", 0.0)
            // A missing or zero rating adds no score; otherwise it is passed on a scale of 10.
            if (!rating.isNaN() && rating > 0) LoadResponse.addScore(res, rating.toString(), 10)
            meta.optInt("runtime", 0).takeIf { it > 0 }?.let { res.duration = it }
            // actors with their photos and roles
            meta.optJSONArray("cast")?.let { c ->
                (0 until c.length()).mapNotNull { i ->
                    val a = c.optJSONObject(i) ?: return@mapNotNull null
                    // Cast entries without a name are skipped; photo and role may be null.
                    str(a, "name")?.let { n -> Actor(n, str(a, "photo")) to str(a, "role") }
                }.takeIf { it.isNotEmpty() }?.let { LoadResponse.addActors(res, it) }
            }
            str(meta, "trailer")?.takeIf(String::isNotBlank)?.let {
                LoadResponse.addTrailer(res, "https://www.youtube.com/watch?v=$it")
            }
            // Plot and backdrop only fill gaps, so values carried in the card data take
            // precedence.
            if (res.plot.isNullOrBlank()) res.plot = str(meta, "overview")
            if (res.backgroundPosterUrl.isNullOrBlank()) res.backgroundPosterUrl = str(meta, "backdrop")
        } catch (_: Exception) {}
    }

    private suspend fun loadBase(url: String): LoadResponse? {
        val js = JSONObject(url)
        // Without an id nothing can be played, so no response is built.
        val id = str(js, "id") ?: return null
        val title = str(js, "title") ?: "Untitled"
        val poster = str(js, "poster")
        val backdrop = str(js, "backdrop")
        // Remembers the poster per content id in the shared JalrozaWatching map.
        if (!poster.isNullOrBlank()) JalrozaWatching.posters[id] = poster
        val overview = str(js, "overview")
        val releaseYear = str(js, "releaseYear")?.toIntOrNull()
        if (str(js, "type") == "movie")
            // A movie's play data is just {"c": id}, which loadLinks reads.
            return newMovieLoadResponse(title, url, TvType.Movie, JSONObject().put("c", id).toString()) {
                posterUrl = poster; backgroundPosterUrl = backdrop; plot = overview; year = releaseYear
            }
        val meta = JalrozaApi.get("/catalog/$id/episodes")
        // A failed episode request yields a series with no episodes rather than null.
        val episodesJson = meta?.optJSONArray("episodes") ?: JSONArray()
        val episodes = (0 until episodesJson.length()).map { i ->
            val e = episodesJson.getJSONObject(i)
            // Each episode carries both ids; loadLinks sends "e" as episodeId.
            newEpisode(JSONObject().put("c", id).put("e", str(e, "id")).toString()) {
                season = e.optInt("season"); episode = e.optInt("episode"); name = str(e, "title")
            }
        }
        return newTvSeriesLoadResponse(title, url, TvType.TvSeries, episodes) { posterUrl = poster; backgroundPosterUrl = backdrop; plot = overview; year = releaseYear }
    }

    override suspend fun loadLinks(data: String, isCasting: Boolean, subtitleCallback: (SubtitleFile) -> Unit, callback: (ExtractorLink) -> Unit): Boolean {
        // Without a token, the login prompt is raised if one is registered and no links are
        // produced.
        if (JalrozaApi.token.isBlank()) { JalrozaAuthGate.requestLogin?.invoke(); return false }
        val d = JSONObject(data)
        val body = mutableMapOf<String, String?>("contentId" to str(d, "c"))
        str(d, "e")?.let { body["episodeId"] = it }
        val resp = JalrozaApi.post("/playback/resolve", body) ?: return false
        // This exact message clears the stored token so the next attempt prompts for login again.
        if (str(resp, "message") == "Unauthenticated.") { JalrozaApi.token = ""; JalrozaAuthGate.requestLogin?.invoke(); return false }
        // Accepts either a sources array or a single source object; with neither, the loop does
        // not run and false is returned.
        val sources = resp.optJSONArray("sources") ?: JSONArray().apply { resp.optJSONObject("source")?.let(::put) }
        // One subtitle record for the whole response, so a file shared by several sources is sent once.
        val subsSeen = hashSetOf<String>()
        val subCountsByLang = hashMapOf<String, Int>()

        // Response-level subtitles are pushed first, so their files win the per-language slots in
        // pushSubs.
        pushSubs(subsSeen, subCountsByLang, subtitleCallback, resp.optJSONArray("subtitles"))

        // Repeated (audio, quality) names are numbered in order: "Original", "Original (2)", ...
        val audioOccurrences = hashMapOf<String, Int>()
        var playable = false
        for (i in 0 until sources.length()) {
            val s = sources.getJSONObject(i)
            // A source is locked only when it has a playable field set to false; without the field
            // it counts as playable.
            val isPremium = s.has("playable") && !s.optBoolean("playable", true)
            // Locked sources get a placeholder URL indexed by position; an unlocked source without
            // a url is skipped entirely.
            val linkUrl = if (isPremium) "jalroza-locked://premium/$i" else str(s, "url") ?: continue

            // Runs before the premium check below, so subtitles of a locked source that gets
            // skipped are still delivered.
            pushSubs(subsSeen, subCountsByLang, subtitleCallback, s.optJSONArray("subtitles"))
            // Locked sources are only listed when flagged as requiring premium.
            if (isPremium && !s.optBoolean("requires_premium", false) &&
                !s.optBoolean("requiresPremium", false)) continue
            // A missing or non-numeric quality becomes 0, which also selects the "Auto" label
            // below.
            val mb = str(s, "quality")?.toIntOrNull() ?: 0
            val audioDefault = str(s, "audioLabel") ?: if (mb > 0) "Stream" else "Auto"

            // The key combines label and quality, so "Original" at 1080 twice gives "Original" and
            // "Original (2)", while "Original" at 720 starts again at "Original".
            val occurrenceMap = "$audioDefault|$mb"
            val occurrence = audioOccurrences[occurrenceMap] ?: 0
            audioOccurrences[occurrenceMap] = occurrence + 1
            val audioLabel = if (occurrence == 0) audioDefault else "$audioDefault (${occurrence + 1})"
            val labelSuffix = if (isPremium) {
                " - ${str(s, "qualityLabel") ?: "${mb}p"}${JalrozaHdAllowance.lockTag(mb)}"
            } else {
                ""
            }
            val displayLabel = "$audioLabel$labelSuffix"

            val headers = LinkedHashMap<String, String>()
            s.optJSONObject("headers")?.let { h -> for (hk in h.keys()) headers[hk] = h.optString(hk) }
            // Unknown or missing types fall back to a plain video link.
            val type = when (str(s, "type")) { "hls" -> ExtractorLinkType.M3U8; "dash" -> ExtractorLinkType.DASH; else -> ExtractorLinkType.VIDEO }
            callback(newExtractorLink("Jalroza", displayLabel, linkUrl, type) { quality = mb; this.headers = headers })
            playable = true
        }
        // True once at least one link has been sent to the callback.
        return playable
    }

    // Each subtitle file is sent once, and at most two per language.
    private suspend fun pushSubs(
        seen: HashSet<String>,
        countsByLang: HashMap<String, Int>,
        subtitleCallback: (SubtitleFile) -> Unit,
        array: JSONArray?,
    ) {
        // A missing subtitle array simply contributes nothing.
        if (array == null) return
        for (i in 0 until array.length()) {
            val s = array.optJSONObject(i) ?: continue
            val raw = str(s, "url") ?: continue
            // Unwrap local subtitle proxy URLs back to the original subtitle source.
            val u = if (raw.startsWith("http://127.0.0.1:8890/proxy/subtitle?url="))
                // Only the url parameter up to the next "&" is decoded; other URLs pass through
                // unchanged.
                URLDecoder.decode(raw.substringAfter("?url=").substringBefore("&"), "UTF-8") else raw
            // The label falls back from lang to language to title and finally "Unknown".
            val lang = str(s, "lang") ?: str(s, "language") ?: str(s, "title") ?: "Unknown"
            val normalizedKey = lang.lowercase(Locale.ROOT)
            // The URL is marked seen before the cap is checked, so a file dropped by the cap is
            // not offered again by a later source.
            if (!seen.add(u)) continue // same file from another source/audio
            // Languages are compared without case, so "English", "english" and "ENGLISH" share one
            // slot count and a third such file is dropped.
            if ((countsByLang[normalizedKey] ?: 0) >= 2) continue
            countsByLang[normalizedKey] = (countsByLang[normalizedKey] ?: 0) + 1
            subtitleCallback(newSubtitleFile(lang, u))
        }
    }

    /**
     * Reads the home snapshot saved in shared preferences; no app context, a missing entry, or any
     * decoding or parsing error gives null.
     */
    private fun readHomeCache(): JSONObject? = try {
        val prefs = CloudStreamApp.context?.let {
            DataStore.getSharedPrefs(it)
        }
        prefs?.getString("jalroza_home_cache", null)
            ?.let(::decodeCache)
            ?.let(::JSONObject)
    } catch (_: Exception) { null }

    // Reads the stored string as JSON first, then with the Jackson mapper.
    private fun decodeCache(raw: String): String? = try {
        // The stored value is itself a JSON-encoded string, which must be unwrapped before it is
        // parsed as an object.
        json.decodeFromString<String>(raw)
    } catch (e: SerializationException) {
        // Decoding errors are logged before the fallback; other failures fall back without
        // logging.
        logError(e)
        readCacheWithMapper(raw)
    } catch (_: Throwable) {
        readCacheWithMapper(raw)
    }

    /**
     * Errors thrown here are not caught locally and reach readHomeCache's catch, which returns
     * null.
     */
    private fun readCacheWithMapper(raw: String): String? =
        mapper.readValue(raw, object : TypeReference<String>() {})
}

/**
 * Returns null for an absent key, a JSON null or a blank value; non-string values are converted by
 * optString, so a numeric year 2020 becomes "2020".
 */
fun str(o: JSONObject, k: String): String? = if (o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }
