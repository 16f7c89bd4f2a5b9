/*
 * Checks the Jalroza provider end to end against StubServer: it finds the provider, reads its one
 * main page, searches, loads a movie and a series, then asks for links. The steps share
 * JalrozaApi's sign-in state, so the order matters: the movie's links are asked for signed out,
 * the series episode's links after an account registers and logs in.
 */
package com.jalroza.stream.jalroza

import com.jalroza.stream.APIHolder
import com.jalroza.stream.MainPageRequest
import com.jalroza.stream.MovieLoadResponse
import com.jalroza.stream.TvSeriesLoadResponse
import com.jalroza.stream.TvType
import com.jalroza.stream.utils.ExtractorLink
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class JalrozaSourceTest {
    @Test
    fun providerServesRowsSearchTitlesAndLinks() = runBlocking {
        StubServer.ensureStarted()
        // The provider list is read under its own lock, and single fails unless exactly one
        // provider is named Jalroza.
        val api = APIHolder.apis.withLock { APIHolder.apis.single { it.name == "Jalroza" } }
        val page = api.mainPage.single()
        val rows = api.getMainPage(1, MainPageRequest(page.name, page.data))!!.items.map { it.name }
        assertTrue(rows.containsAll(listOf("Recommendations", "Trending now", "Hollywood", "Watch on")))
        // Watch on must come right after Hollywood: with Hollywood at index 2, Watch on has to be
        // at 3.
        assertEquals(rows.indexOf("Hollywood") + 1, rows.indexOf("Watch on"))

        val found = api.search("harbor")!!
        val movie = api.load(found.single { it.type == TvType.Movie }.url) as MovieLoadResponse
        val series = api.load(found.single { it.type == TvType.TvSeries }.url) as TvSeriesLoadResponse
        assertEquals("Glass Harbor", movie.name)
        // Two seasons of three episodes, sorted by season and then by episode.
        assertEquals(listOf(1 to 1, 1 to 2, 1 to 3, 2 to 1, 2 to 2, 2 to 3), series.episodes.map { it.season to it.episode })

        val links = mutableListOf<ExtractorLink>()
        // Both calls add to one list, so the checks below cover them together, and the signed-out
        // movie call must report false.
        assertFalse(api.loadLinks(movie.dataUrl, false, {}, { links += it }))
        val email = "viewer-${UUID.randomUUID()}@example.com"
        JalrozaApi.post("/auth/register", mapOf("name" to "Viewer", "email" to email, "password" to "secret-pw", "password_confirmation" to "secret-pw"))
        assertEquals(null, JalrozaApi.login(email, "secret-pw"))
        assertTrue(api.loadLinks(series.episodes.last().data, false, {}, { links += it }))
        assertEquals(listOf("Original - 1080p - Premium", "Original", "Original"), links.map { it.name })
        // Only the first link, the premium one, carries the locked URL scheme.
        assertEquals(listOf(true, false, false), links.map { it.url.startsWith("jalroza-locked://premium/") })
    }
}
