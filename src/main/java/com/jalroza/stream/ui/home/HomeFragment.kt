/*
 * Shows the home tab as a scroll view built in code, holding a header and a list of rows, and
 * fills both from every provider that has a main page. Loading fetches all pages off the main
 * thread. It sends the first horizontal-image list to the header pager and the remaining lists to
 * the rows adapter, and hides the pager when that list is empty. The binding and both adapters are
 * held only between onCreateView and onDestroyView, and load and the header cards reach them
 * through nullable fields. A reload event, and each resume, reattach the cards over the header.
 */
package com.jalroza.stream.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jalroza.stream.APIHolder
import com.jalroza.stream.HomePageList
import com.jalroza.stream.MainActivity
import com.jalroza.stream.MainPageRequest
import com.jalroza.stream.R
import com.jalroza.stream.SearchResponse
import com.jalroza.stream.databinding.FragmentHomeHeadBinding
import com.jalroza.stream.databinding.HomeScrollViewBinding
import com.jalroza.stream.jalroza.JalrozaAvatar
import com.jalroza.stream.jalroza.JalrozaBell
import com.jalroza.stream.jalroza.JalrozaDrop
import com.jalroza.stream.jalroza.JalrozaLoungeCard
import com.jalroza.stream.jalroza.JalrozaLiveRow
import com.jalroza.stream.jalroza.JalrozaPremiere
import com.jalroza.stream.jalroza.JalrozaOffer
import com.jalroza.stream.jalroza.JalrozaSearchPill
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.ui.BaseDiffCallback
import com.jalroza.stream.ui.NoStateAdapter
import com.jalroza.stream.ui.ViewHolderState
import com.jalroza.stream.ui.search.SearchFragment
import com.jalroza.stream.ui.search.SearchHelper
import com.jalroza.stream.utils.AppContextUtils.loadSearchResult
import com.jalroza.stream.utils.ImageLoader.loadImage
import com.jalroza.stream.utils.UIHelper.colorFromAttribute
import com.jalroza.stream.utils.UIHelper.navigate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The home tab: the providers' main pages, the horizontal-image list as the header's pager and the rest as rows. */
class HomeFragment : Fragment() {
    /**
     * Cleared in onDestroyView; load returns early while it is null, and attachCards skips the
     * cards.
     */
    private var binding: FragmentHomeHeadBinding? = null
    private var rows: ParentItemAdapter? = null
    private var hero: HeroAdapter? = null

    // The event may fire from a background thread; the onboarding fires it as it closes (that resumes nothing).
    private val reload: (Boolean) -> Unit = { view?.post { load(); attachCards() } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply { setBackgroundColor(colorFromAttribute(ctx, R.attr.primaryBlackBackground)) }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(col, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        val head = FragmentHomeHeadBinding.inflate(inflater, col, false)
        col.addView(head.root)
        head.homePreviewBookmark.isVisible = false
        JalrozaSearchPill.style(head.homeSearch)
        head.homeSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A submitted query opens the search tab with that query; returning true marks the
                // submit as handled.
                activity.navigate(R.id.navigation_search, SearchFragment.newInstance(query))
                return true
            }

            // Returning false leaves each keystroke to the SearchView itself; the tab acts only on
            // submit.
            override fun onQueryTextChange(newText: String) = false
        })
        val heroAdapter = HeroAdapter { activity.loadSearchResult(it) }
        head.homePreviewViewpager.adapter = heroAdapter
        head.homePreviewViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Shows the name of the page now in view; an index outside the list gives null and
                // clears the text.
                head.homePreviewInfo.text = heroAdapter.currentList.getOrNull(position)?.name
            }
        })
        head.homePreviewPlay.setOnClickListener {
            // Play opens the item on the pager's current page and does nothing when the list is
            // empty.
            heroAdapter.currentList.getOrNull(head.homePreviewViewpager.currentItem)?.let { activity.loadSearchResult(it) }
        }
        // The pager stays hidden until load finds a non-empty horizontal-image list.
        showHero(head, false)
        head.homeHeadProfileCard.setOnClickListener { JalrozaAvatar.onTap() }

        val rowsAdapter = ParentItemAdapter { SearchHelper.handleSearchClickCallback(it) }
        col.addView(RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            // With nested scrolling off, the outer ScrollView handles the vertical scrolling.
            isNestedScrollingEnabled = false
            // Uses the pool kept in ParentItemAdapter's companion, so row views can be reused
            // across instances of this screen.
            setRecycledViewPool(ParentItemAdapter.sharedPool)
            adapter = rowsAdapter
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        binding = head
        rows = rowsAdapter
        hero = heroAdapter
        return scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Removed again in onDestroyView, so the event stops reaching this fragment once its view
        // is gone.
        MainActivity.reloadHomeEvent += reload
        load()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the header cards follow the current signed-in state.
        attachCards()
    }

    /** The avatar, the bell and the cards over the rows, as the signed-in state has them. */
    private fun attachCards() {
        JalrozaAvatar.apply(binding?.homeHeadProfilePic)
        // Without a binding, none of the cards below are attached.
        val head = binding?.root ?: return
        JalrozaLiveRow.attach(head)
        JalrozaDrop.attach(head)
        JalrozaOffer.attach(head)
        binding?.homeHeadProfilePic?.let { JalrozaBell.attach(it) }
        JalrozaLoungeCard.attach(head)
        JalrozaPremiere.attach(head)
    }

    override fun onDestroyView() {
        // Unregisters before the binding is dropped, so a later event finds no listener here.
        MainActivity.reloadHomeEvent -= reload
        binding = null
        rows = null
        hero = null
        super.onDestroyView()
    }

    private fun showHero(head: FragmentHomeHeadBinding, show: Boolean) {
        head.homePreviewViewpager.isVisible = show
        head.homePreviewViewpagerText.isVisible = show
    }

    private fun load() {
        // With no view there is nothing to fill, so the fetch is skipped.
        if (binding == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            // Provider calls run on the IO dispatcher, and the launch is tied to the view
            // lifecycle, so it is cancelled along with the view.
            val lists = withContext(Dispatchers.IO) { mainPages() }
            // The binding is read again after the fetch because the view may have changed while it
            // ran.
            val head = binding ?: return@launch
            // Only the first list flagged as horizontal images feeds the pager; every flagged list
            // is left out of the rows below.
            val heroList = lists.firstOrNull { it.isHorizontalImages }?.list.orEmpty()
            hero?.submitList(heroList)
            head.homePreviewInfo.text = heroList.getOrNull(head.homePreviewViewpager.currentItem)?.name
            showHero(head, heroList.isNotEmpty())
            rows?.submitList(lists.filter { !it.isHorizontalImages })
        }
    }

    /**
     * Takes the providers that have a main page under the list's lock, then calls them outside it,
     * one main page at a time. Only page 1 of each is fetched. A page that throws is logged and
     * adds nothing, and a null result counts as empty, so one failing provider does not empty the
     * tab.
     */
    private suspend fun mainPages(): List<HomePageList> =
        APIHolder.apis.withLock { APIHolder.apis.filter { it.hasMainPage } }.flatMap { api ->
            api.mainPage.flatMap { page ->
                try {
                    api.getMainPage(1, MainPageRequest(page.name, page.data))?.items.orEmpty()
                } catch (e: Exception) {
                    logError(e)
                    emptyList()
                }
            }
        }

    /**
     * Pager pages for the horizontal-image list, matched by url and redrawn when the name or
     * poster changes; tapping a page passes its item to the click handler.
     */
    private class HeroAdapter(private val click: (SearchResponse) -> Unit) :
        NoStateAdapter<SearchResponse>(BaseDiffCallback({ a, b -> a.url == b.url }, { a, b -> a.name == b.name && a.posterUrl == b.posterUrl })) {
        override fun onCreateContent(parent: ViewGroup): ViewHolderState<Any> =
            ViewHolderState(HomeScrollViewBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindContent(holder: ViewHolderState<Any>, item: SearchResponse, position: Int) {
            val b = holder.view as HomeScrollViewBinding
            b.homeScrollPreviewTitle.text = item.name
            // A missing year leaves the meta line blank.
            b.homeScrollPreviewMeta.text = item.year?.toString().orEmpty()
            b.homeScrollPreview.loadImage(item.posterUrl, null)
            b.root.setOnClickListener { click(item) }
        }
    }
}
