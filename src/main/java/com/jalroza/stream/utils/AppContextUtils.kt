package com.jalroza.stream.utils

import android.app.Activity
import com.jalroza.stream.R
import com.jalroza.stream.SearchResponse
import com.jalroza.stream.ui.result.ResultFragment
import com.jalroza.stream.utils.UIHelper.navigate

object AppContextUtils {
    /** Opens the title page of [url] as its provider [apiName] loads it. */
    fun Activity?.loadResult(url: String, apiName: String, name: String) {
        this?.runOnUiThread { navigate(R.id.navigation_results, ResultFragment.newInstance(url, apiName, name)) }
    }

    fun Activity?.loadSearchResult(card: SearchResponse) = loadResult(card.url, card.apiName, card.name)
}
