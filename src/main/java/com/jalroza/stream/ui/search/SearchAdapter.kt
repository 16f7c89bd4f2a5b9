package com.jalroza.stream.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalroza.stream.SearchResponse
import com.jalroza.stream.databinding.SearchResultGridBinding
import com.jalroza.stream.ui.BaseDiffCallback
import com.jalroza.stream.ui.NoStateAdapter
import com.jalroza.stream.ui.ViewHolderState
import com.jalroza.stream.utils.ImageLoader.loadImage

const val SEARCH_ACTION_LOAD = 0

class SearchClickCallback(val action: Int, val view: View, val position: Int, val card: SearchResponse)

/** Search results as a poster grid. */
class SearchAdapter(
    resView: RecyclerView,
    private val clickCallback: (SearchClickCallback) -> Unit,
) : NoStateAdapter<SearchResponse>(BaseDiffCallback({ a, b -> a.url == b.url }, { a, b -> a.name == b.name && a.posterUrl == b.posterUrl })) {
    companion object {
        val sharedPool = RecyclerView.RecycledViewPool()
    }

    private var hasNext = false

    init {
        resView.setRecycledViewPool(sharedPool)
    }

    fun setHasNext(value: Boolean) {
        hasNext = value
    }

    override fun onCreateContent(parent: ViewGroup): ViewHolderState<Any> =
        ViewHolderState(SearchResultGridBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindContent(holder: ViewHolderState<Any>, item: SearchResponse, position: Int) {
        val b = holder.view as SearchResultGridBinding
        b.imageText.text = item.name
        b.imageView.loadImage(item.posterUrl, null)
        b.root.setOnClickListener { clickCallback(SearchClickCallback(SEARCH_ACTION_LOAD, it, position, item)) }
    }
}
