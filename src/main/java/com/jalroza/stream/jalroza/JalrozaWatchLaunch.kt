/*
 * Keeps a weak reference to the current Activity so Watch Together can open the player on it.
 * openContent builds a single-episode result from a content id and navigates to the player with
 * it.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import com.jalroza.stream.R
import com.jalroza.stream.TvType
import com.jalroza.stream.ui.player.GeneratorPlayer
import com.jalroza.stream.ui.player.RepoLinkGenerator
import com.jalroza.stream.ui.result.buildResultEpisode
import com.jalroza.stream.utils.UIHelper.navigate
import java.lang.ref.WeakReference

/**
 * Opens the player for a Watch Together content id on the Activity
 * registered via [setActivity].
 */
object JalrozaWatchLaunch {

    /**
     * Weak, so a finished activity can still be collected; a cleared reference makes openContent
     * do nothing.
     */
    private var ref: WeakReference<Activity>? = null

    fun setActivity(a: Activity?) {
        ref = a?.let { WeakReference(it) }
    }

    fun openContent(cid: String, title: String? = null) {
        val activity = ref?.get() ?: return
        if (activity.isFinishing || cid.isBlank()) return
        // A colon marks a series id, and the part before it gives parentId; "abc:3" uses the hash
        // of "abc", while a movie id "abc" is its own parent.
        val isSeries = cid.contains(":")
        val pageData = buildResultEpisode(
            title ?: "Watch Together",
            title,
            episode = 1,
            data = JalrozaWatchSession.playerData(cid),
            apiName = "Jalroza",
            id = cid.hashCode(),
            index = 0,
            tvType = if (isSeries) TvType.TvSeries else TvType.Movie,
            parentId = cid.substringBefore(":").hashCode(),
        )
        // Navigation runs on the UI thread, so callers on other threads can use openContent.
        activity.runOnUiThread {
            try {
                activity.navigate(
                    R.id.global_to_navigation_player,
                    GeneratorPlayer.newInstance(RepoLinkGenerator(listOf(pageData)), 0, null)
                )
            } catch (e: Exception) {
                // Navigation failures are ignored.
            }
        }
    }
}
