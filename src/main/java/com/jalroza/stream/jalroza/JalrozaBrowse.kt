/*
 * Builds a full-height bottom sheet entirely in code, with a title, a horizontally scrolling row
 * of filter chips and an autofit result grid, then fills the grid page by page from
 * JalrozaRows.fetch. The filter values are local variables captured by the closures. Picking a
 * chip option sets one of them, relabels every chip and calls load(true), which restarts from page
 * 1. Scrolling to the bottom calls load(false) for the next page while hasNext is set, and each
 * successful fetch resubmits all accumulated results to SearchAdapter.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.util.TypedValue
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.jalroza.stream.R
import com.jalroza.stream.SearchResponse
import com.jalroza.stream.ui.AutofitRecyclerView
import com.jalroza.stream.ui.search.SearchAdapter
import com.jalroza.stream.ui.search.SearchHelper
import com.jalroza.stream.utils.UIHelper
import com.jalroza.stream.utils.UIHelper.getSpanCount
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// "Browse all" bottom sheet: Type / Sort / Year / Genre / Country dropdown chips
// that re-query the backend, showing results through SearchAdapter.
fun showJalrozaBrowse(activity: Activity) {
    val sheet = BottomSheetDialog(activity)
    val density = activity.resources.displayMetrics.density
    val tv = TypedValue()
    // Resolves the theme's gray background attribute into tv.data, which is used as the root
    // background colour below.
    activity.theme.resolveAttribute(R.attr.primaryGrayBackground, tv, true)

    val root = LinearLayout(activity)
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(tv.data)
    // A minimum height of the full screen height keeps the sheet tall even when there are few or
    // no results.
    root.minimumHeight = activity.resources.displayMetrics.heightPixels

    val title = TextView(activity)
    title.text = "Browse all"
    title.textSize = 20f
    // Sizes are given in dp and multiplied by density, so 16 at density 2.0 becomes 32 pixels.
    title.setPadding((16 * density).toInt(), (14 * density).toInt(), (16 * density).toInt(), (6 * density).toInt())
    root.addView(title)

    val filterScroll = HorizontalScrollView(activity)
    filterScroll.isHorizontalScrollBarEnabled = false
    val filterRow = LinearLayout(activity)
    filterRow.orientation = LinearLayout.HORIZONTAL
    filterRow.setPadding((8 * density).toInt(), 0, (8 * density).toInt(), 0)
    filterScroll.addView(filterRow)
    root.addView(filterScroll)

    val list = AutofitRecyclerView(activity)
    list.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    list.setSpanCount(activity.getSpanCount())
    val adapter = SearchAdapter(list) { c ->
        SearchHelper.handleSearchClickCallback(c)
        // Close the sheet when an item is opened or played
        if (c.action == 0 || c.action == 2) {
            UIHelper.dismissSafe(sheet, activity)
        }
    }
    // Paging here is driven by the local hasNext flag and the scroll listener below.
    adapter.setHasNext(false)
    list.adapter = adapter
    root.addView(list)

    // ── state ───────────────────────────────────────────────────────────
    var type: String? = null
    var sort = "latest"
    var year: String? = null
    var genre: String? = null
    var country: String? = null

    var page = 1
    var hasNext = false
    var loading = false
    var generation = 0 // bumped on every filter reset to discard stale async replies
    val acc = ArrayList<SearchResponse>()
    val chips = ArrayList<Pair<Chip, () -> String>>()

    // Only non-null filters are added, but sort is always sent; for example type "movie", year
    // null and sort "az" gives type=movie and sort=az.
    fun qp(): Map<String, String> {
        val m = HashMap<String, String>()
        type?.let { m["type"] = it }
        genre?.let { m["genre"] = it }
        country?.let { m["country"] = it }
        year?.let { m["year"] = it }
        m["sort"] = sort
        return m
    }

    fun load(reset: Boolean) {
        // A non-reset request made while a fetch is running is dropped; a reset proceeds anyway,
        // and the generation check below discards the older reply.
        if (loading && !reset) return
        if (reset) {
            // Zeroing page means that if the reset fetch fails, the next load(false) still asks
            // for page 1.
            page = 0
            generation++
            acc.clear()
        }
        val myGen = generation
        // After page 2 has loaded, load(false) asks for page 3; a reset always asks for page 1.
        val target = if (reset) 1 else page + 1
        loading = true
        CoroutineScope(Dispatchers.IO).launch {
            val r = JalrozaRows.fetch(qp(), target)
            // The reply is handled on the list's UI thread, where the chip handlers and the scroll
            // listener also read and write page, acc and loading.
            list.post {
                if (myGen != generation) return@post
                // On a null result, page and hasNext are left unchanged and only loading is
                // cleared, so a later scroll can retry the same page.
                if (r != null) {
                    page = target
                    acc.addAll(r.first)
                    hasNext = r.second
                    // A copy is submitted so that later additions to acc do not change the list
                    // the adapter already holds.
                    adapter.submitList(ArrayList(acc))
                }
                loading = false
            }
        }
    }

    // The menu item id is the option's index, and the option's second value, which may be null for
    // "All", is passed to onPick.
    fun addChip(labelFn: () -> String, options: List<Pair<String, String?>>, onPick: (String?) -> Unit) {
        val chip = Chip(activity)
        chip.text = labelFn()
        chip.setOnClickListener {
            val pop = PopupMenu(activity, chip)
            options.forEachIndexed { i, (lbl, _) -> pop.menu.add(0, i, i, lbl) }
            pop.setOnMenuItemClickListener { mi ->
                onPick(options[mi.itemId].second)
                // Every chip is relabelled from the current state, not only the one that was
                // tapped.
                chips.forEach { (c, f) -> c.text = f() }
                load(true)
                true
            }
            pop.show()
        }
        chips.add(chip to labelFn)
        filterRow.addView(chip)
    }

    // The label is looked up by the current type, and the null key maps to "All".
    addChip({ "Type: " + mapOf<String?, String>(null to "All", "movie" to "Movies", "series" to "Series")[type] },
        listOf("All" to null, "Movies" to "movie", "Series" to "series")) { type = it }
    addChip({ "Sort: " + mapOf<String?, String>("latest" to "Latest added", "year" to "Release year", "az" to "A-Z")[sort] },
        listOf("Latest added" to "latest", "Release year" to "year", "A-Z" to "az")) { sort = it ?: "latest" }

    val years = ArrayList<Pair<String, String?>>().apply {
        add("All years" to null)
        var y = Calendar.getInstance().get(Calendar.YEAR)
        // Years run downward from the current year to 1990 inclusive, after the "All years" entry
        // whose value is null.
        while (y > 1989) { add(y.toString() to y.toString()); y-- }
    }
    addChip({ "Year: " + (year ?: "All") }, years) { year = it }

    val genres = listOf("Action", "Comedy", "Crime", "Romance", "Horror", "Drama", "Thriller", "Animation",
        "Documentary", "Family", "Adventure", "Mystery", "Sci-Fi", "War", "Music", "Sport", "History", "Biography")
    val genreOpts = ArrayList<Pair<String, String?>>().apply {
        // Each genre uses the same string as its menu label and its query value.
        add("All genres" to null); genres.forEach { add(it to it) }
    }
    addChip({ "Genre: " + (genre ?: "All") }, genreOpts) { genre = it }

    val countries = listOf("India", "Pakistan", "United States", "United Kingdom", "Turkey", "Korea",
        "Japan", "China", "France", "Spain", "Germany", "Italy", "Russia", "Thailand", "Indonesia",
        "Philippines", "Nigeria", "Mexico", "Brazil", "Egypt")
    val countryOpts = ArrayList<Pair<String, String?>>().apply {
        add("All countries" to null); countries.forEach { add(it to it) }
    }
    addChip({ "Country: " + (country ?: "All") }, countryOpts) { country = it }

    // Infinite scroll — fetch the next page once the user reaches the bottom.
    list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            // canScrollVertically(1) is false once the bottom is reached; the hasNext and loading
            // checks stop repeated requests while the user keeps scrolling.
            if (hasNext && !loading && !rv.canScrollVertically(1)) load(false)
        }
    })

    sheet.setContentView(root)
    // With skipCollapsed set and the state set to expanded, the sheet opens fully expanded and
    // skips the collapsed state when dragged down.
    sheet.behavior.skipCollapsed = true
    sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    sheet.show()
    sheet.tvReady()
    load(true) // initial load — "Latest added"
}
