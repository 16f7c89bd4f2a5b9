/*
 * Turns a pushed content id into an opened result. The catalog entry is fetched on the IO
 * dispatcher and reduced to a flat JSON item, which goes to loadResult on the main thread.
 */
package com.jalroza.stream.jalroza

import androidx.fragment.app.FragmentActivity
import com.jalroza.stream.utils.AppContextUtils.loadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Opens catalog content referenced by an incoming push inside the app.
 */
object JalrozaPushNav {

    /**
     * A key holding JSON null gives an empty string, the same as a missing key.
     */
    private fun JSONObject.optStringOrEmpty(key: String): String =
        if (isNull(key)) "" else optString(key, "")

    fun openSeries(a: FragmentActivity, cid: String) {
        // Fetch the catalog entry first, then open it through the result loader.
        CoroutineScope(Dispatchers.Main).launch {
            val info = withContext(Dispatchers.IO) {
                try {
                    // A thrown exception or a response without a content object gives null. The
                    // launch then returns before anything is opened.
                    JalrozaApi.get("/catalog/${cid}")?.optJSONObject("content")
                } catch (e: Exception) {
                    null
                }
            } ?: return@launch

            val title = info.optStringOrEmpty("title")
            val item = JSONObject()
                .put("id", cid)
                .put("title", title)
                .put("poster", info.optStringOrEmpty("poster"))
                .put("backdrop", info.optStringOrEmpty("backdrop"))
                .put("releaseYear", info.optStringOrEmpty("releaseYear"))
                .put("type", if (info.optStringOrEmpty("type") == "movie") "movie" else "series")
            a.loadResult(item.toString(), "Jalroza", title)
        }
    }
}
