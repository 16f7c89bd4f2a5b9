package com.jalroza.stream.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalroza.stream.CommonActivity
import com.jalroza.stream.HomePageList
import com.jalroza.stream.databinding.HomepageParentBinding
import com.jalroza.stream.jalroza.JalrozaRows
import com.jalroza.stream.jalroza.JalrozaWatchOnRow
import com.jalroza.stream.jalroza.showJalrozaBrowse
import com.jalroza.stream.ui.BaseDiffCallback
import com.jalroza.stream.ui.NoStateAdapter
import com.jalroza.stream.ui.ViewHolderState
import com.jalroza.stream.ui.search.SearchClickCallback

/** The home rows: a title over a horizontal list of cards. */
class ParentItemAdapter(
    private val clickCallback: (SearchClickCallback) -> Unit,
) : NoStateAdapter<HomePageList>(BaseDiffCallback({ a, b -> a.name == b.name }, { a, b -> a == b })) {
    companion object {
        val sharedPool = RecyclerView.RecycledViewPool()
    }

    override fun onCreateContent(parent: ViewGroup): ViewHolderState<Any> =
        ViewHolderState(HomepageParentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindContent(holder: ViewHolderState<Any>, item: HomePageList, position: Int) {
        val b = holder.view as HomepageParentBinding
        b.homeChildMoreInfo.text = item.name
        // A catalogue row's title opens the whole catalogue to page through with filters.
        b.homeChildMoreInfo.setOnClickListener(if (JalrozaRows.ctx.containsKey(item.name)) View.OnClickListener { showJalrozaBrowse(CommonActivity.activity ?: return@OnClickListener) } else null)
        val rv = b.homeChildRecyclerview
        // The service logos open Browse on tap, so that row keeps the adapter built for it.
        if (item.name == "Watch on") return JalrozaWatchOnRow.bind(rv, item.list)
        rv.setRecycledViewPool(HomeChildItemAdapter.sharedPool)
        rv.adapter = HomeChildItemAdapter(item.name == "Watching now", clickCallback).apply { submitList(item.list) }
    }
}
