/*
 * Loads one page of a catalog feed row by merging the caller's filters with paging keys, calling
 * JalrozaApi.get on /catalog/latest, mapping each results entry through JalrozaSource.toSearch and
 * reading pagination.hasMore.
 */
package com.jalroza.stream.jalroza

import com.jalroza.stream.SearchResponse

/**
 * Rows sourced from the Jalroza /catalog/latest endpoint.
 */
object JalrozaRows {
    class Ctx(
        val auto: Boolean,
        val channel: String?,
        val genre: String?,
        val country: String?
    )

    val ctx = HashMap<String, Ctx>()

    private val api: JalrozaSource by lazy { JalrozaSource() }

    /**
     * Fetch one page of a feed row. Returns (items, hasMore).
     */
    suspend fun fetch(params: Map<String, String>, page: Int): Pair<List<SearchResponse>, Boolean>? {
        // The right-hand map wins on a key clash, so params cannot override page or per_page; for
        // example, page 2 sends page=2 and per_page=30.
        val args = params + mapOf("page" to page.toString(), "per_page" to "30")
        val json = JalrozaApi.get("/catalog/latest", args) ?: return null
        val arr = json.optJSONArray("results") ?: return null
        val out = ArrayList<SearchResponse>()
        for (i in 0 until arr.length()) {
            out.add(api.toSearch(arr.getJSONObject(i)))
        }
        val hasMore = json.optJSONObject("pagination")?.optBoolean("hasMore", false) ?: false
        return out to hasMore
    }
}
