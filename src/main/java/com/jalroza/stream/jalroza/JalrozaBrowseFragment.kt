/*
 * Builds a Browse screen in code inside one ScrollView. The screen switches between a home page
 * and an inline list. The home page is drawn from a JSON document that is first painted from a
 * saved copy and then refreshed. The inline list pages results into a poster grid. onResume
 * decides which of the two to show. loadHome, fetchPage and loadAllCollections each fetch on the
 * IO dispatcher inside the view's lifecycleScope, then redraw the shared column. The inList flag,
 * the enabled state of the back callback and the l-prefixed list fields are shared state: openList
 * resets them before renderList and fetchPage(1), and closeList clears inList and redraws the home
 * page. lReq works as a generation counter, so a response for a replaced list or sort is dropped.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.jalroza.stream.R
import com.jalroza.stream.utils.AppContextUtils.loadSearchResult
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Browse tab: a home page of services, collections, moods and rows, plus an
// inline paged list that opens in place.

class JalrozaBrowseFragment : Fragment() {

    /**
     * Root ScrollView of the current view. onDestroyView nulls it, so a scrollTo issued after the
     * view is gone does nothing.
     */
    private var scroll: ScrollView? = null
    /**
     * The one vertical column that every renderer clears and refills. renderHome, renderList and
     * showAllCollections return early while it is null.
     */
    private var box: LinearLayout? = null
    /**
     * True while the inline list or the all-collections grid replaces the home page. It gates
     * paging on scroll, tells onResume what to restore, and makes late home results skip
     * renderHome.
     */
    private var inList = false
    /**
     * Last good home JSON, also saved in shared preferences. Null means neither the saved copy nor
     * the network has produced one yet.
     */
    private var home: JSONObject? = null
    /**
     * Time of the last successful home fetch in milliseconds. Only onResume's five-minute
     * staleness check reads it.
     */
    private var loadedAt = 0L
    /**
     * Set to the current seconds since the epoch on each home reload and sent as "seed" with list
     * and collection requests. surprise() adds 3 after every attempt.
     */
    internal var seed = 1
    /**
     * Key of the selected type chip: empty for All, or "movie", "series" or "anime". cards()
     * filters by it, and fetchPage forwards it for popular, new and top.
     */
    private var typeKey = ""
    /**
     * Kind of list on screen, such as "collection", "mood" or "popular", or "*cols" for the
     * all-collections grid. fetchPage drops a response once this changes.
     */
    private var lKind = ""
    private var lKey = ""
    private var lTitle = ""
    /**
     * Selected sort key. It stays empty until the first page reports sorts, then defaults to the
     * first entry. For collections it is appended to the key as "key:sort".
     */
    private var lSort = ""
    private var lSorts = JSONArray()
    /**
     * Items gathered across all fetched pages. fillGrid redraws the whole list each time.
     */
    private var lItems = ArrayList<JSONObject>()
    private var lTotal = 0
    /**
     * Next page number from the response. 0 means there is no further page, so the scroll listener
     * stops requesting.
     */
    private var lNext = 0
    /**
     * True while a page request is in flight. fetchPage returns at once while it is set, so
     * repeated scroll events send no duplicate request.
     */
    private var lBusy = false
    /**
     * Generation counter raised by openList and by sort changes. A response whose captured value
     * no longer matches is discarded.
     */
    private var lReq = 0
    /**
     * Set only when the first page fails. renderList then shows "COULD NOT LOAD" and a Retry chip.
     */
    private var lFail = false
    /**
     * Grid container from the latest renderList. fillGrid draws into it; closeList and
     * onDestroyView clear it.
     */
    private var grid: LinearLayout? = null
    internal var surpriseId = 0
    /**
     * Starts disabled and is enabled only while a list or the collections grid is open, so Back
     * closes that view instead of leaving the tab.
     */
    private val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() { closeList() }
    }

    /**
     * Builds the root in code: a ScrollView holding one vertical column, with extra bottom
     * padding.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val s = ScrollView(ctx)
        s.setBackgroundColor(bAttr(ctx, R.attr.primaryGrayBackground))
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(bDp(ctx, 20), bDp(ctx, 40), bDp(ctx, 20), bDp(ctx, 96))
        }
        s.addView(col, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        s.setOnScrollChangeListener { v, _, y, _, _ ->
            val c = (v as ScrollView).getChildAt(0)
            // Fetches the next page once the visible bottom (y plus view height) comes within
            // bDp(ctx, 400) of the column's end. Example: if that margin were 1000 px, a 3000 px
            // column in a 1200 px view triggers once y reaches 800.
            if (inList && lNext > 0 && !lBusy && c != null && y + v.height >= c.height - bDp(ctx, 400)) fetchPage(lNext)
        }
        scroll = s
        box = col
        return s
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so the registration goes away with the view. The callback
        // object outlives views, which is why onDestroyView also disables it.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, back)
    }

    override fun onResume() {
        super.onResume()
        val now = System.currentTimeMillis()
        // A list handed over from another tab takes priority over everything else on resume.
        val pending = JalrozaHomeRows.takePending()
        if (pending != null) {
            // Another tab handed over a list to open here; the Browse home loads behind it for Back,
            // with its seed taken as the tab's own first load takes it.
            openList(pending.first, pending.second, pending.third)
            // Home is loaded here only when none is held, so a hand-off does not refresh home data
            // that is already present.
            if (home == null) { seed = (now / 1000).toInt(); loadHome() }
            return
        }
        if (inList) {
            // Back on this tab with a list open: show it again.
            back.isEnabled = true
            // "*cols" marks the all-collections grid, which is rebuilt by requesting it again.
            // Other lists redraw from the held items and refetch page 1 only when nothing was
            // loaded.
            if (lKind == "*cols") showAllCollections() else { renderList(); if (lItems.isEmpty()) fetchPage(1) }
            return
        }
        // Re-fetch only when stale (older than five minutes) or never loaded.
        if (home == null || now - loadedAt > 5 * 60 * 1000) { seed = (now / 1000).toInt(); loadHome() } else renderHome()
    }

    override fun onDestroyView() {
        // List fields and inList are kept, so the next onCreateView and onResume can restore the
        // open list. Only the view references are dropped.
        back.isEnabled = false
        scroll = null; box = null; grid = null
        super.onDestroyView()
    }

    private fun loadHome() {
        // Runs in the view's lifecycle scope, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Paint the last good home json first, then refresh it.
            val pref = context?.getSharedPreferences("jalroza_browse", Context.MODE_PRIVATE)
            // The saved copy is painted only when nothing is held and no list covers the page. A
            // saved string that fails to parse is ignored.
            if (home == null && !inList) {
                pref?.getString("home", null)?.let { s ->
                    try { home = JSONObject(s); renderHome() } catch (_: Exception) {}
                }
            }
            val r = withContext(Dispatchers.IO) { requestHome(this@JalrozaBrowseFragment) }
            // Only an ok response replaces home, the saved copy and loadedAt. On failure the
            // previous home stays and loadedAt does not advance.
            if (r != null && r.optBoolean("ok")) {
                home = r
                pref?.edit()?.putString("home", r.toString())?.apply()
                loadedAt = System.currentTimeMillis()
            }
            // Draws even after a failure, so that with no home at all the header, filters and
            // error message still appear. It is skipped while a list is open so the list is not
            // replaced.
            if (!inList) renderHome()
        }
    }

    // ---- ui helpers ----
    private fun tx(c: Context, s: String, sp: Float, color: Int, style: Int): TextView = TextView(c).apply {
        text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
        val sans = bFont(c, R.font.bricolage_grotesque)
        typeface = when (style) {
            1 -> { letterSpacing = 0.06f; Typeface.create(sans ?: Typeface.DEFAULT, Typeface.BOLD) }
            2 -> bFont(c, R.font.dm_mono_regular) ?: Typeface.MONOSPACE
            0 -> sans ?: Typeface.DEFAULT
            else -> sans ?: Typeface.DEFAULT
        }
    }
    /**
     * bg is a solid rounded fill; grad is a rounded diagonal gradient from a to b.
     */
    private fun bg(c: Context, color: Int, r: Int) = GradientDrawable().apply { cornerRadius = bDp(c, r).toFloat(); setColor(color) }
    private fun grad(c: Context, a: Int, b: Int, r: Int) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(a, b)).apply { cornerRadius = bDp(c, r).toFloat() }
    /**
     * Clips the view to a rounded rect built from its size each time the outline is asked for, so
     * it follows later layout changes. The radius is computed once.
     */
    private fun round(v: View, r: Int) {
        val rp = bDp(v.context, r).toFloat(); v.clipToOutline = true
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) { outline.setRoundRect(0, 0, view.width, view.height, rp) }
        }
    }
    /**
     * A null or blank URL loads nothing. Each load is a coroutine in the view's lifecycle scope,
     * so loads stop with the view.
     */
    private fun img(iv: ImageView, url: String?, w: String = "w342") { if (!url.isNullOrBlank()) viewLifecycleOwner.lifecycleScope.launch { loadBrowseImage(url, w, iv) } }
    /**
     * The top margin is set only when a context is passed; without ctx, top is ignored.
     */
    private fun lp(w: Int, h: Int, top: Int = 0, ctx: Context? = null) = LinearLayout.LayoutParams(w, h).also { p -> ctx?.let { p.topMargin = bDp(it, top) } }
    /**
     * A selected chip gets white text on the accent colour; others use gray text on the box
     * background.
     */
    private fun chip(c: Context, s: String, on: Boolean, f: () -> Unit) = tx(c, s, 13f, if (on) Color.WHITE else bAttr(c, R.attr.grayTextColor), 0).apply {
        setPadding(bDp(c, 15), bDp(c, 8), bDp(c, 15), bDp(c, 8))
        background = bg(c, if (on) jalrozaAccent(c) else bAttr(c, R.attr.boxItemBackground), 20)
        setOnClickListener { f() }
    }
    /**
     * Each item keeps its own layoutParams width when it has one (decade tiles set one), otherwise
     * it wraps. The gap becomes a left margin on every item but the first.
     */
    private fun hrow(c: Context, items: List<View>, gap: Int) = HorizontalScrollView(c).apply {
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            items.forEachIndexed { i, v -> addView(v, LinearLayout.LayoutParams(v.layoutParams?.width ?: WRAP_CONTENT, WRAP_CONTENT).also { if (i > 0) it.leftMargin = bDp(c, gap) }) }
        })
    }
    /**
     * "SEE ALL" is added only when a callback is given.
     */
    private fun head(b: LinearLayout, title: String, all: (() -> Unit)?) {
        val c = b.context
        b.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(tx(c, title, 19f, bAttr(c, R.attr.textColor), 1), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (all != null) addView(tx(c, "SEE ALL", 11f, jalrozaAccent(c), 2).apply { setOnClickListener { all() } })
        }, lp(MATCH_PARENT, WRAP_CONTENT, 24, c).also { p -> p.bottomMargin = bDp(c, 12) })
    }
    /**
     * series keeps non-movies that are not anime, movie keeps movies that are not anime, anime
     * keeps anything flagged isAnime, and an empty key keeps all. Example: a non-movie with
     * isAnime true shows only under All and Anime.
     */
    private fun cards(a: JSONArray?): List<JSONObject> {
        val out = ArrayList<JSONObject>(); if (a == null) return out
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
            val mov = o.optString("type") == "movie"; val anime = o.optBoolean("isAnime", false)
            val keep = when (typeKey) { "series" -> !mov && !anime; "movie" -> mov && !anime; "anime" -> anime; else -> true }
            if (keep) out.add(o)
        }
        return out
    }
    /**
     * Converts the JSON through toSearch and passes it to loadSearchResult. Any exception is
     * swallowed, so a bad item simply opens nothing.
     */
    private fun openItem(o: JSONObject) { try { requireActivity().loadSearchResult(JalrozaSource().toSearch(o)) } catch (_: Exception) {} }

    /**
     * The image is fixed at w by h with rounded corners, and the title is one ellipsized line
     * below it. The image loads asynchronously.
     */
    private fun poster(c: Context, o: JSONObject, w: Int, h: Int) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        addView(ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = bg(c, bAttr(c, R.attr.boxItemBackground), 14); round(this, 14) }, LinearLayout.LayoutParams(w, h))
        val iv = (getChildAt(0) as ImageView)
        img(iv, o.optString("poster"))
        addView(tx(c, o.optString("title"), 12f, bAttr(c, R.attr.grayTextColor), 0).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, lp(w, WRAP_CONTENT, 6, c))
        setOnClickListener { openItem(o) }
    }
    private fun posterRow(b: LinearLayout, a: JSONArray?) {
        val c = b.context
        // At most 12 cards are shown, counted after the type filter. If none pass, no row is
        // added.
        val list = cards(a).take(12).map { o -> poster(c, o, bDp(c, 104), bDp(c, 150)) }
        if (list.isEmpty()) return
        b.addView(hrow(c, list, 10))
    }
    /**
     * Without an image URL this returns the gradient tile itself. With one, the tile sits over the
     * image inside a FrameLayout.
     */
    private fun tile(c: Context, name: String, sub: String, a: Int, b: Int, h: Int, s: String = "", f: () -> Unit): View {
        val tile = tileBase(c, name, sub, a, b, h, f)
        if (s.isBlank()) return tile
        // Layer the image behind a darkening gradient.
        return FrameLayout(c).apply {
            addView(ImageView(c).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) { outline.setRoundRect(0, 0, view.width, view.height, bDp(c, 20).toFloat()) }
                }
                img(this, s, "w780")
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The tile's own gradient is swapped for a translucent dark one, so the image behind
            // shows through while the white text stays readable.
            addView(tile.apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x22000000, 0xCC000000.toInt())).apply { cornerRadius = bDp(c, 20).toFloat() } }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            minimumHeight = bDp(c, h)
            setOnClickListener { f() }
        }
    }
    private fun tileBase(c: Context, name: String, sub: String, a: Int, b: Int, h: Int, f: () -> Unit) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM
        setPadding(bDp(c, 13), bDp(c, 13), bDp(c, 13), bDp(c, 13))
        background = grad(c, a, b, 20)
        addView(tx(c, name, 16f, Color.WHITE, 1))
        if (sub.isNotBlank()) addView(tx(c, sub, 10f, 0xD9FFFFFF.toInt(), 2))
        minimumHeight = bDp(c, h)
        setOnClickListener { f() }
    }
    /**
     * Places tiles two to a row at equal weight. An odd count is padded with an empty View so the
     * last tile keeps half width. Example: 5 tiles give rows (0,1), (2,3), (4,empty).
     */
    private fun pairs(b: LinearLayout, tiles: List<View>) {
        val c = b.context
        for (i in tiles.indices step 2) b.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(tiles[i], LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.rightMargin = bDp(c, 6) })
            addView(if (i + 1 < tiles.size) tiles[i + 1] else View(c), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.leftMargin = bDp(c, 6) })
        }, lp(MATCH_PARENT, WRAP_CONTENT, 12, c))
    }

    // ---- home ----
    private fun renderHome() {
        // Rebuilds the whole column from home on each call. Type chips call this again, so
        // changing the filter redraws locally without a network request.
        val b = box ?: return
        val c = b.context
        scroll?.scrollTo(0, 0)
        val W = bAttr(c, R.attr.textColor)
        val G = bAttr(c, R.attr.grayTextColor)
        jalrozaAccent(c)
        b.removeAllViews()
        val h = home

        // Header: title + search button.
        b.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(tx(c, "Browse", 34f, W, 1), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(ImageView(c).apply {
                setImageResource(R.drawable.search_icon)
                setColorFilter(W)
                setPadding(bDp(c, 10), bDp(c, 10), bDp(c, 10), bDp(c, 10))
                background = bg(c, bAttr(c, R.attr.boxItemBackground), 20)
                setOnClickListener { try { findNavController().navigate(R.id.navigation_search) } catch (_: Exception) {} }
            }, LinearLayout.LayoutParams(bDp(c, 40), bDp(c, 40)))
        })
        b.addView(tx(c, "Pick a service, a collection or a mood.", 13f, G, 0), lp(WRAP_CONTENT, WRAP_CONTENT, 4, c))

        // Type filter
        b.addView(hrow(c, listOf("" to "All", "movie" to "Movies", "series" to "Series", "anime" to "Anime").map { (k, v) -> chip(c, v, typeKey == k) { typeKey = k; renderHome() } }, 8), lp(WRAP_CONTENT, WRAP_CONTENT, 16, c))

        // Without a home document, it reports through JalrozaRadar.blank and shows only the
        // header, filters and a message.
        if (h == null) {
            JalrozaRadar.blank("Browse", "Browse page could not load")
            b.addView(tx(c, "Could not load Browse. Check your connection and reopen this tab.", 14f, G, 0), lp(WRAP_CONTENT, WRAP_CONTENT, 20, c))
            return
        }

        // Hero
        val pick = h.optJSONObject("pick")
        if (pick != null) b.addView(FrameLayout(c).apply {
            background = bg(c, 0xFF1A1716.toInt(), 24); round(this, 24)
            // The backdrop is preferred, and the poster is used when the backdrop is blank.
            addView(ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP; img(this, pick.optString("backdrop").ifBlank { pick.optString("poster") }, "w780") }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(View(c).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x22000000, 0xDD000000.toInt())) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM; setPadding(bDp(c, 18), bDp(c, 18), bDp(c, 18), bDp(c, 18))
                addView(tx(c, "TONIGHT'S PICK / CHANGES DAILY", 10f, 0xCCFFFFFF.toInt(), 2))
                addView(tx(c, pick.optString("title"), 25f, Color.WHITE, 1), lp(WRAP_CONTENT, WRAP_CONTENT, 5, c))
                val yr = pick.optString("releaseYear"); val ty = if (pick.optString("type") == "movie") "Movie" else "Series"
                addView(tx(c, if (yr.isNotBlank()) "$yr / $ty" else ty, 12f, 0xCCFFFFFF.toInt(), 0))
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            setOnClickListener { openItem(pick) }
        }, lp(MATCH_PARENT, bDp(c, 200), 18, c))

        // Spin row
        val qk = h.optJSONArray("quick")
        b.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(chip(c, "Surprise me", true) { surprise() }.apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.rightMargin = bDp(c, 6) })
            // Opens the first quick entry. If there are no quick entries the chip does nothing.
            addView(chip(c, "Quick watch", false) { qk?.optJSONObject(0)?.let { openList("quick", it.optString("key"), it.optString("label")) } }.apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.leftMargin = bDp(c, 6) })
        }, lp(MATCH_PARENT, WRAP_CONTENT, 14, c))
        // The quick entries themselves are listed as a chip row only when there is at least one.
        if (qk != null && qk.length() > 0) b.addView(hrow(c, (0 until qk.length()).mapNotNull { i -> qk.optJSONObject(i)?.let { o -> chip(c, o.optString("label"), false) { openList("quick", o.optString("key"), o.optString("label")) } } }, 8), lp(WRAP_CONTENT, WRAP_CONTENT, 12, c))

        // Services
        val svc = h.optJSONArray("services")
        if (svc != null && svc.length() > 0) {
            head(b, "Watch on", null)
            b.addView(hrow(c, (0 until svc.length()).mapNotNull { i -> svc.optJSONObject(i)?.let { o -> LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                val logo = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setPadding(0, 0, 0, 0); background = bg(c, bAttr(c, R.attr.boxItemBackground), 24); round(this, 24) }
                addView(logo, LinearLayout.LayoutParams(bDp(c, 92), bDp(c, 92)))
                // The logo path from the JSON is appended to a fixed image base URL.
                img(logo, "https://image.tmdb.org/t/p/w154" + o.optString("logo"))
                addView(tx(c, o.optString("name"), 12f, G, 0).apply { gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, lp(bDp(c, 92), WRAP_CONTENT, 8, c))
                setOnClickListener { openList("service", o.optString("id"), o.optString("name")) }
            } } }, 12))
        }

        // Collections: the first as a large tile, the rest in pairs; the
        // header opens the full collections grid.
        val cls = h.optJSONArray("collections")
        if (cls != null && cls.length() > 0) {
            // The first collection gets the large tile. Its subtitle is the tagline or, failing
            // that, the count. Example: count 12 with no tagline gives "COLLECTION / 12 FILMS IN
            // YOUR CATALOG".
            cls.optJSONObject(0)?.let { o ->
                val n = o.optInt("count"); val s = o.optString("tagline")
                val sub = if (s.isNotBlank()) o.optString("tagline") else "$n films in your catalog"
                b.addView(tile(c, o.optString("name"), "COLLECTION / ${sub.uppercase()}", bHex(o.optString("colorA"), 0xFF8D1B2D.toInt()), bHex(o.optString("colorB"), 0xFF2A0F2E.toInt()), 170, o.optString("backdrop")) { openList("collection", o.optString("id"), o.optString("name")) }, lp(MATCH_PARENT, WRAP_CONTENT, 26, c))
            }
            // Collections from index 1 on go in pairs. Their header's SEE ALL opens the full grid
            // rather than a list.
            if (cls.length() > 1) {
                head(b, "Movie collections") { showAllCollections() }
                pairs(b, (1 until cls.length()).mapNotNull { i -> cls.optJSONObject(i)?.let { o ->
                    tile(c, o.optString("name"), "${o.optInt("count")} FILMS", bHex(o.optString("colorA"), 0xFF3A3A3A.toInt()), bHex(o.optString("colorB"), 0xFF111111.toInt()), 118, o.optString("backdrop")) { openList("collection", o.optString("id"), o.optString("name")) }
                } })
            }
        }

        // Mood
        val moods = h.optJSONArray("moods")
        if (moods != null && moods.length() > 0) {
            head(b, "Browse by mood", null)
            b.addView(hrow(c, (0 until moods.length()).mapNotNull { i -> moods.optJSONObject(i)?.let { o -> chip(c, o.optString("name"), false) { openList("mood", o.optString("id"), o.optString("name")) } } }, 8))
        }

        val rows = h.optJSONObject("rows")
        // A row section appears only if at least one card survives the type filter. Its SEE ALL
        // opens a list of that kind with an empty key.
        if (rows != null && cards(rows.optJSONArray("popular")).isNotEmpty()) { head(b, "Popular on Fernway") { openList("popular", "", "Popular on Fernway") }; posterRow(b, rows.optJSONArray("popular")) }
        if (rows != null && cards(rows.optJSONArray("new")).isNotEmpty()) { head(b, "New on Fernway") { openList("new", "", "New on Fernway") }; posterRow(b, rows.optJSONArray("new")) }

        // World
        val world = h.optJSONArray("world")
        if (world != null && world.length() > 0) {
            head(b, "Around the world", null)
            pairs(b, (0 until world.length()).mapNotNull { i -> world.optJSONObject(i)?.let { o -> tile(c, o.optString("label"), o.optString("sub").uppercase(), bHex(o.optString("colorA"), 0xFF3A3A3A.toInt()), bHex(o.optString("colorB"), 0xFF111111.toInt()), 118, o.optString("image")) { openList("world", o.optString("key"), o.optString("label")) } } })
        }
        // Decades: image-backed tiles over a gradient
        val dec = h.optJSONArray("decades")
        if (dec != null && dec.length() > 0) {
            head(b, "Through the decades", null)
            // The fixed width set in layoutParams here is what hrow reads for each decade tile.
            b.addView(hrow(c, (0 until dec.length()).mapNotNull { i -> dec.optJSONObject(i)?.let { o -> tile(c, o.optString("label"), "", 0xFF3A3A3A.toInt(), 0xFF111111.toInt(), 84, o.optString("image")) { openList("decade", o.optString("key"), o.optString("label")) }.also { v -> v.layoutParams = LinearLayout.LayoutParams(bDp(c, 120), WRAP_CONTENT) } } }, 8))
        }
        if (rows != null && cards(rows.optJSONArray("top")).isNotEmpty()) { head(b, "Top rated of all time") { openList("top", "", "Top rated of all time") }; posterRow(b, rows.optJSONArray("top")) }

        val attr = h.optString("attribution")
        // Attribution text is added at the bottom only when the response provides it.
        if (attr.isNotBlank()) b.addView(tx(c, attr, 10f, G, 2), lp(WRAP_CONTENT, WRAP_CONTENT, 28, c))
    }

    private fun surprise() {
        // Tries s = 0, 1 and 2 in turn and keeps the first result whose type is movie. The seed
        // advances by 3 whether or not one was found, and a toast reports failure.
        viewLifecycleOwner.lifecycleScope.launch {
            // Up to three tries for a random pick that is a movie.
            var item: JSONObject? = null
            for (s in 0..2) {
                val r = withContext(Dispatchers.IO) { requestSurprise(this@JalrozaBrowseFragment, s) }
                val o = r?.optJSONObject("item")
                if (o != null && o.optString("type") == "movie") { item = o; break }
            }
            seed += 3
            if (item == null) { Toast.makeText(requireContext(), "Nothing found, try again.", Toast.LENGTH_SHORT).show(); return@launch }
            surpriseId = item.optInt("id"); openItem(item)
        }
    }

    // ---- inline list ----
    private fun openList(kind: String, key: String, title: String) {
        // Raising lReq invalidates any in-flight page. Clearing lBusy lets fetchPage(1) start even
        // if the old request has not returned.
        inList = true; back.isEnabled = true
        lKind = kind; lReq++; lBusy = false; lKey = key; lTitle = title; lSort = ""; lSorts = JSONArray(); lItems = ArrayList(); lTotal = 0; lNext = 0
        renderList(); fetchPage(1)
    }
    /**
     * Sets lKind to "*cols", so the kind check in fetchPage drops any list response still in
     * flight. The other list fields are left as they were.
     */
    private fun showAllCollections() {
        val b = box ?: return; val c = b.context
        inList = true; back.isEnabled = true
        scroll?.scrollTo(0, 0)
        val W = bAttr(c, R.attr.textColor)
        b.removeAllViews()
        b.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(tx(c, "←", 18f, W, 0).apply { gravity = Gravity.CENTER; background = bg(c, bAttr(c, R.attr.boxItemBackground), 20); setOnClickListener { closeList() } }, LinearLayout.LayoutParams(bDp(c, 40), bDp(c, 40)))
            addView(tx(c, "Movie collections", 24f, W, 1), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.leftMargin = bDp(c, 12) })
        })
        lKind = "*cols"
        loadAllCollections(b, c)
    }
    /**
     * Gathers tiles from every page first and draws them in one pass after the loop.
     */
    private fun loadAllCollections(b: LinearLayout, ctx: Context) {
        val loading = tx(ctx, "Loading collections...", 13f, bAttr(ctx, R.attr.grayTextColor), 0)
        b.addView(loading, lp(WRAP_CONTENT, WRAP_CONTENT, 12, ctx))
        viewLifecycleOwner.lifecycleScope.launch {
            val tiles = ArrayList<View>(); var page = 1; var bad = false
            // Follow "next" while it stays within pages 1..40.
            while (page in 1..40) {
                val p = HashMap<String, String>()
                p["page"] = page.toString()
                p["seed"] = seed.toString()
                val r = withContext(Dispatchers.IO) { requestAllCollections(p) }
                // If the list was closed or the column detached while waiting, nothing is drawn.
                if (!inList || !b.isAttachedToWindow) return@launch
                // A failed page stops the loop but keeps the tiles already gathered. The Retry
                // chip rebuilds the grid from page 1.
                if (r == null || !r.optBoolean("ok")) { bad = true; break }
                r.optJSONArray("items")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { o -> tiles.add(tile(ctx, o.optString("name"), "${o.optInt("count")} FILMS", bHex(o.optString("colorA"), 0xFF3A3A3A.toInt()), bHex(o.optString("colorB"), 0xFF111111.toInt()), 118, o.optString("backdrop")) { openList("collection", o.optString("id"), o.optString("name")) }) } }
                page = if (r.isNull("next")) 0 else r.optInt("next")
            }
            b.removeView(loading)
            if (tiles.isNotEmpty()) pairs(b, tiles)
            if (bad) b.addView(chip(ctx, "Retry", true) { showAllCollections() }, lp(WRAP_CONTENT, WRAP_CONTENT, 12, ctx))
        }
    }
    private fun closeList() { inList = false; back.isEnabled = false; grid = null; renderHome() }
    /**
     * Captures lReq and lKind at the start so the response can be checked against them later.
     */
    private fun fetchPage(page: Int) {
        if (lBusy) return; val req = lReq; lFail = false; lBusy = true
        val kind = lKind
        // Example: collection key "12" with sort "year" is sent as "12:year".
        val key = if (kind == "collection" && lSort.isNotEmpty()) "$lKey:$lSort" else lKey
        val p = HashMap<String, String>()
        p["kind"] = kind
        p["key"] = key
        p["seed"] = seed.toString()
        p["page"] = page.toString()
        // The type filter only applies to the popular, new and top rows.
        if ((kind == "new" || kind == "top" || kind == "popular") && typeKey.isNotEmpty()) p["type"] = typeKey
        viewLifecycleOwner.lifecycleScope.launch {
            // lBusy is cleared in finally, so an exception or cancellation does not block later
            // fetches.
            val r = try { withContext(Dispatchers.IO) { requestBrowseList(p) } } catch (_: Exception) { null } finally { lBusy = false }
            // The response is dropped if the list was closed, its kind changed, or openList or a
            // sort change superseded it.
            if (!inList || kind != lKind || req != lReq) return@launch
            // Only a failed first page is shown. A later page failure is silent and leaves lNext
            // unchanged, so further scrolling tries again.
            if (r == null || !r.optBoolean("ok")) { if (page == 1) { lFail = true; renderList() }; return@launch }
            val sorts = r.optJSONArray("sorts")
            // Sorts are read from the first page only. The first one becomes the default when none
            // is selected yet.
            if (page == 1 && sorts != null) { lSorts = sorts; if (lSort.isEmpty() && sorts.length() > 0) lSort = sorts.optJSONObject(0)?.optString("key") ?: "" }
            lTotal = r.optInt("total"); lNext = if (r.isNull("next")) 0 else r.optInt("next")
            r.optJSONArray("items")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { lItems.add(it) } }
            // Page 1 rebuilds the whole list view; later pages only redraw the grid with the added
            // items.
            if (page == 1) renderList() else fillGrid()
        }
    }
    private fun renderList() {
        // Draws a header with a back arrow, then the status line, the Retry chip when needed, the
        // sort chips when more than one exists, and the grid.
        val b = box ?: return; val c = b.context
        scroll?.scrollTo(0, 0)
        val W = bAttr(c, R.attr.textColor); val G = bAttr(c, R.attr.grayTextColor)
        b.removeAllViews()
        b.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(tx(c, "←", 18f, W, 0).apply { gravity = Gravity.CENTER; background = bg(c, bAttr(c, R.attr.boxItemBackground), 20); setOnClickListener { closeList() } }, LinearLayout.LayoutParams(bDp(c, 40), bDp(c, 40)))
            addView(tx(c, lTitle, 24f, W, 1).apply { maxLines = 2 }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).also { it.leftMargin = bDp(c, 12) })
        })
        val sub = when {
            // Status shows only while there are no items and lTotal is 0: loading, failed or
            // empty, in that order of precedence.
            lItems.isEmpty() && lTotal == 0 -> if (lBusy) "LOADING..." else if (lFail) "COULD NOT LOAD" else "NOTHING HERE YET"
            else -> "$lTotal IN YOUR CATALOG"
        }
        b.addView(tx(c, sub, 11f, G, 2), lp(WRAP_CONTENT, WRAP_CONTENT, 10, c))
        // fetchPage runs before renderList, so lBusy is already true and the redraw shows
        // LOADING....
        if (lFail && !lBusy) b.addView(chip(c, "Retry", true) { lFail = false; fetchPage(1); renderList() }, lp(WRAP_CONTENT, WRAP_CONTENT, 12, c))
        if (lSorts.length() > 1) {
            // Changing sort clears items, paging and total before refetching the first page; like
            // openList, it drops a page still loading for the old sort.
            b.addView(hrow(c, (0 until lSorts.length()).mapNotNull { i -> lSorts.optJSONObject(i)?.let { so -> val k = so.optString("key"); chip(c, so.optString("label"), k == lSort) { if (k != lSort) { lSort = k; lReq++; lBusy = false; lItems = ArrayList(); lNext = 0; lTotal = 0; renderList(); fetchPage(1) } } } }, 8), lp(WRAP_CONTENT, WRAP_CONTENT, 14, c))
        }
        val g = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
        grid = g
        b.addView(g, lp(MATCH_PARENT, WRAP_CONTENT, 16, c))
        fillGrid()
    }
    private fun fillGrid() {
        val g = grid ?: return; val c = g.context
        g.removeAllViews()
        // Uses 6 columns on TV and 3 otherwise. Every call redraws all items from scratch.
        val cols = if (JalrozaTvSignIn.isTv()) 6 else 3
        // Cell width: screen width minus side padding and gaps, split over the columns.
        val pad = bDp(c, 40); val gap = bDp(c, 12)
        // Example: with widthPixels 1080, pad 110 and gap 33, three columns give (1080 - 110 - 66)
        // / 3 = 301, and h = 436.
        val w = (c.resources.displayMetrics.widthPixels - pad - gap * (cols - 1)) / cols
        val h = (w * 1.45f).toInt()
        var i = 0
        while (i < lItems.size) {
            g.addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                for (j in 0 until cols) {
                    val k = i + j
                    // Cells past the end of lItems are empty Views, so a short last row keeps the
                    // column widths.
                    val cell = if (k < lItems.size) poster(c, lItems[k], w, h) else View(c)
                    addView(cell, LinearLayout.LayoutParams(w, WRAP_CONTENT).also { if (j > 0) it.leftMargin = gap })
                }
            }, lp(WRAP_CONTENT, WRAP_CONTENT, 12, c))
            i += cols
        }
    }
}
