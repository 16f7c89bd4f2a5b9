package com.jalroza.stream.jalroza

import android.app.AlertDialog
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The host's "Choose movie or episode" picker: the latest titles, then a series' episodes.
 * [onPick] gets the session content id ("c" for a movie, "c:e" for an episode) and a label.
 */
object JalrozaWatchPicker {
    private val scope = MainScope()

    fun show(ctx: Context, onPick: (cid: String, label: String) -> Unit) {
        scope.launch {
            val res = withContext(Dispatchers.IO) { JalrozaApi.get("/catalog/latest", mapOf("page" to "1", "per_page" to "30")) }
            val arr = res?.optJSONArray("results")
            val items = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
            if (items.isEmpty()) { JalrozaPremiere.toast(ctx, "Nothing to choose right now."); return@launch }
            tvHook(AlertDialog.Builder(ctx).setTitle("Choose movie or episode")
                .setItems(items.map { it.optString("title") }.toTypedArray()) { _, i -> picked(ctx, items[i], onPick) }
                .setNegativeButton("Cancel", null).show())
        }
    }

    private fun picked(ctx: Context, t: JSONObject, onPick: (String, String) -> Unit) {
        val id = t.optString("id"); val title = t.optString("title")
        if (t.optString("type") == "movie") { onPick(id, title); return }
        scope.launch {
            val res = withContext(Dispatchers.IO) { JalrozaApi.get("/catalog/$id/episodes") }
            val arr = res?.optJSONArray("episodes")
            val eps = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
            if (eps.isEmpty()) { JalrozaPremiere.toast(ctx, "No episodes yet."); return@launch }
            val labels = eps.map { "$title S${it.optInt("season")} E${it.optInt("episode")}" }
            tvHook(AlertDialog.Builder(ctx).setTitle(title)
                .setItems(labels.map { it.removePrefix("$title ") }.toTypedArray()) { _, i -> onPick("$id:${eps[i].optString("id")}", labels[i]) }
                .setNegativeButton("Cancel", null).show())
        }
    }
}
