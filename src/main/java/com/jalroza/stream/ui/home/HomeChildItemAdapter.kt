/*
 * Builds the cards of one horizontal home row from SearchResponse items, using the watching card
 * or the poster card for every item according to the adapter's flag. Poster width lives in the
 * companion, so all adapters share it; the first poster inflation computes it from the poster size
 * setting if it is still unset. A watching card reads its details from a JSON string held in the
 * item's url, and every card reports taps through the click callback.
 */
package com.jalroza.stream.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalroza.stream.SearchResponse
import com.jalroza.stream.databinding.HomeResultGridBinding
import com.jalroza.stream.databinding.HomeWatchingCardBinding
import com.jalroza.stream.ui.BaseDiffCallback
import com.jalroza.stream.ui.NoStateAdapter
import com.jalroza.stream.ui.ViewHolderState
import com.jalroza.stream.ui.search.SEARCH_ACTION_LOAD
import com.jalroza.stream.ui.search.SearchClickCallback
import com.jalroza.stream.utils.ImageLoader.loadImage
import com.jalroza.stream4.AppSettings
import org.json.JSONObject

/** The cards of one home row: posters, or friends' titles with their progress when [watching]. */
class HomeChildItemAdapter(
    private val watching: Boolean,
    private val clickCallback: (SearchClickCallback) -> Unit,
) : NoStateAdapter<SearchResponse>(BaseDiffCallback({ a, b -> a.url == b.url }, { a, b -> a.name == b.name && a.posterUrl == b.posterUrl })) {
    companion object {
        val sharedPool = RecyclerView.RecycledViewPool()

        /** The poster card width in px for the poster size setting (0..15), -1 until set. */
        private var posterWidth = -1

        fun updatePosterSize(context: Context, size: Int) {
            // The width grows 8 dp per size step from 114 dp: size 2 at density 2.0 gives
            // (114+16)*2 = 260 px.
            posterWidth = ((114 + 8 * size) * context.resources.displayMetrics.density).toInt()
        }
    }

    // Rows share one pool, so each card kind keeps its own view type, apart from the Watch-on row's 0.
    override fun getItemViewType(position: Int) = if (watching) 2 else 1

    override fun onCreateContent(parent: ViewGroup): ViewHolderState<Any> {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolderState(
            if (watching) HomeWatchingCardBinding.inflate(inflater, parent, false)
            else HomeResultGridBinding.inflate(inflater, parent, false).apply {
                if (posterWidth < 0) updatePosterSize(parent.context, AppSettings(parent.context).ui.posterSize.get())
                // The height keeps a 114:180 ratio, so a 260 px width gives 260*180/114 = 410 px.
                root.layoutParams = root.layoutParams.apply { width = posterWidth; height = posterWidth * 180 / 114 }
            }
        )
    }

    override fun onBindContent(holder: ViewHolderState<Any>, item: SearchResponse, position: Int) {
        when (val b = holder.view) {
            is HomeWatchingCardBinding -> {
                // A url that isn't JSON leaves every field empty, and the title falls back to the
                // item name.
                val d = try { JSONObject(item.url) } catch (_: Exception) { JSONObject() }
                b.watchWho.text = d.optString("who")
                b.watchTitle.text = d.optString("title", item.name)
                b.watchEp.text = d.optString("ep")
                val dur = d.optInt("dur")
                // The bar shows percent of duration, so pos 30000 of dur 120000 gives 25; a zero
                // or missing duration shows an empty bar instead of dividing by zero.
                b.watchBar.progress = if (dur > 0) d.optInt("pos") * 100 / dur else 0
                b.imageView.loadImage(item.posterUrl, null)
            }
            is HomeResultGridBinding -> {
                b.imageText.text = item.name
                b.imageView.loadImage(item.posterUrl, null)
            }
        }
        holder.view.root.setOnClickListener { clickCallback(SearchClickCallback(SEARCH_ACTION_LOAD, it, position, item)) }
    }
}
