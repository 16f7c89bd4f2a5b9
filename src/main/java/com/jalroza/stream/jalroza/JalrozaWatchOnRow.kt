/*
 * Fetches streaming services from Jalroza's /browse endpoint and shows them as a horizontal row of
 * rounded logo tiles. cards() turns each service into a SearchResponse: the url field carries a
 * small JSON payload, and posterUrl carries the logo address. bind() then puts those cards in an
 * adapter that builds every tile in code. Logos download on plain background threads into a shared
 * LRU cache and are posted back to the main thread. A tap parses the payload back out before
 * navigating.
 */
package com.jalroza.stream.jalroza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalroza.stream.MainAPI
import com.jalroza.stream.R
import com.jalroza.stream.SearchResponse
import com.jalroza.stream.TvType
import com.jalroza.stream.newMovieSearchResponse

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** "Watch On" service-logo row. The services come from Jalroza's
 *  GET /browse. Tapping a logo hands the service to Browse through
 *  JalrozaHomeRows.setPending("service", …) and navigates there. */
object JalrozaWatchOnRow {

    // Tiny LRU of decoded logos, keyed by URL.
    private val cache = LruCache<String, Bitmap>(40)
    /**
     * Logo threads post through this main-looper handler, because views may only be touched on the
     * UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    suspend fun cards(api: MainAPI): List<SearchResponse>? {
        // Each service becomes a card whose url is a JSON payload that is
        // read back on tap. Null when there is no usable service.
        val r = withContext(Dispatchers.IO) {
            // The request runs on the IO dispatcher, and a null result makes cards() return null
            // at once.
            JalrozaApi.get("/browse", mapOf("seed" to "1"))
        } ?: return null

        val services = r.optJSONArray("services") ?: return null
        val out = mutableListOf<SearchResponse>()
        for (i in 0 until services.length()) {
            // An entry that is not a JSON object is skipped, so one bad entry does not drop the
            // whole row.
            val s = services.optJSONObject(i) ?: continue
            // For example, a service with id "7" and name "News" gives the payload
            // {"service":true,"id":"7","name":"News"}, which the click handler reads back.
            val payload = JSONObject()
                .put("service", true)
                .put("id", s.optString("id"))
                .put("name", s.optString("name"))
                .toString()
            val logo = s.optString("logo")
            out.add(api.newMovieSearchResponse(s.optString("name"), payload, TvType.Movie, false) {
                this.posterUrl = logo
            })
        }
        // An empty services array, or one where every entry was skipped, returns null, the same as
        // a failed request.
        return out.ifEmpty { null }
    }

    /** Lays the cards out in one horizontal row. */
    fun bind(rv: RecyclerView, list: List<SearchResponse>) {
        rv.layoutManager = LinearLayoutManager(rv.context, RecyclerView.HORIZONTAL, false)
        rv.adapter = Ad(list)
    }

    /**
     * Scales by screen density and truncates, so 84 dp at density 2.0 gives 168 px.
     */
    private fun dp(v: View, n: Int) = (n * v.resources.displayMetrics.density).toInt()

    private fun attr(v: View, a: Int): Int {
        val tv = TypedValue()
        v.context.theme.resolveAttribute(a, tv, true)
        // A theme attribute that resolves to a colour resource is loaded through getColor.
        // Otherwise the resolved data already holds the colour value.
        return if (tv.resourceId != 0) v.context.getColor(tv.resourceId) else tv.data
    }

    internal class VH(
        val box: LinearLayout,
        val logo: ImageView,
        val name: TextView,
    ) : RecyclerView.ViewHolder(box)

    internal class Ad(val items: List<SearchResponse>) :
        RecyclerView.Adapter<VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val ctx = parent.context
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isFocusable = true
            }
            // The same square size sets the label width, so with maxLines 1 a long name is cut at
            // the logo's width.
            val logoSize = dp(parent, 84)
            val logo = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(attr(parent, R.attr.boxItemBackground))
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, out: Outline) {
                        // The outline is computed from the view's current size, so the 20 dp
                        // corner radius follows the laid-out bounds, and clipToOutline crops the
                        // bitmap to it.
                        out.setRoundRect(0, 0, view.width, view.height, dp(view, 20).toFloat())
                    }
                }
            }
            box.addView(logo, LinearLayout.LayoutParams(logoSize, logoSize))

            val name = TextView(ctx).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(attr(parent, R.attr.grayTextColor))
                gravity = Gravity.CENTER
                maxLines = 1
            }
            box.addView(
                name, LinearLayout.LayoutParams(logoSize, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(parent, 6) }
            )
            box.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dp(parent, 6)
                marginEnd = dp(parent, 6)
            }
            return VH(box, logo, name)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, position: Int) {
            val response = items[position]
            h.name.text = response.name
            val url = response.posterUrl.orEmpty()
            // The tag records which URL this recycled holder now shows. A late download for an
            // earlier item fails the tag check and is dropped.
            h.logo.tag = url
            // Clearing the image first stops a reused holder from showing the previous item's logo
            // while the new one loads.
            h.logo.setImageDrawable(null)
            val cached = cache.get(url)
            if (cached != null) {
                h.logo.setImageBitmap(cached)
            } else if (url.isNotEmpty()) {
                Thread {
                    try {
                        val bmp = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                        if (bmp != null) {
                            // LruCache is synchronized and, with the default sizeOf, holds up to
                            // 40 bitmaps by count.
                            cache.put(url, bmp)
                            main.post { if (h.logo.tag == url) h.logo.setImageBitmap(bmp) }
                        }
                    } catch (_: Exception) {
                        // Logo stays blank — the card remains usable.
                    }
                }.start()
            }

            h.box.setOnClickListener { view ->
                try {
                    // JSONObject throws on a url that is not valid JSON, and the catch below
                    // swallows it.
                    val o = JSONObject(response.url)
                    // The pending service is stored before navigate runs, so it is already set
                    // when the Browse destination opens.
                    JalrozaHomeRows.setPending("service", o.optString("id"), o.optString("name"))
                    Navigation.findNavController(view).navigate(R.id.navigation_browse)
                } catch (_: Exception) {
                    // A malformed payload stays inert rather than crash.
                }
            }
        }
    }
}
