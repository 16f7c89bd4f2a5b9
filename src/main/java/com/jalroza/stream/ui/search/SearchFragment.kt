package com.jalroza.stream.ui.search

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalroza.stream.APIHolder
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import com.jalroza.stream.jalroza.JalrozaSearchPill
import com.jalroza.stream.mvvm.logError
import com.jalroza.stream.ui.AutofitRecyclerView
import com.jalroza.stream.utils.UIHelper.getSpanCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Searches every provider for the typed query and shows the results as a grid. */
class SearchFragment : Fragment() {
    companion object {
        private const val QUERY = "query"

        fun newInstance(query: String) = Bundle().apply { putString(QUERY, query) }
    }

    private var searchView: SearchView? = null
    private var adapter: SearchAdapter? = null
    private var job: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val tv = TypedValue()
        ctx.theme.resolveAttribute(R.attr.primaryGrayBackground, tv, true)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(tv.data)
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
        }
        val sv = SearchView(ctx)
        JalrozaSearchPill.style(sv)
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isBlank()) search(newText)
                return true
            }
        })
        root.addView(sv, LinearLayout.LayoutParams(MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val list = AutofitRecyclerView(ctx)
        list.setSpanCount(requireActivity().getSpanCount())
        val a = SearchAdapter(list) { SearchHelper.handleSearchClickCallback(it) }
        list.adapter = a
        root.addView(list, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        searchView = sv
        adapter = a
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (MainActivity.takeNextSearchQuery() ?: arguments?.getString(QUERY))?.let { searchView?.setQuery(it, true) }
    }

    override fun onResume() {
        super.onResume()
        MainActivity.takeNextSearchQuery()?.let { searchView?.setQuery(it, true) }
    }

    override fun onDestroyView() {
        searchView = null
        adapter = null
        super.onDestroyView()
    }

    /** A blank query clears the results and asks no provider. */
    private fun search(query: String) {
        job?.cancel()
        if (query.isBlank()) {
            adapter?.submitList(emptyList())
            return
        }
        job = viewLifecycleOwner.lifecycleScope.launch {
            val apis = APIHolder.apis.withLock { APIHolder.apis.toList() }
            val results = withContext(Dispatchers.IO) {
                apis.map { api ->
                    async {
                        try { api.search(query).orEmpty() } catch (e: Exception) { logError(e); emptyList() }
                    }
                }.awaitAll().flatten()
            }
            adapter?.submitList(results)
        }
    }
}
