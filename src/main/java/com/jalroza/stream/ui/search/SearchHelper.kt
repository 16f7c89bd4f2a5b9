package com.jalroza.stream.ui.search

import com.jalroza.stream.CommonActivity
import com.jalroza.stream.utils.AppContextUtils.loadSearchResult

object SearchHelper {
    fun handleSearchClickCallback(callback: SearchClickCallback) {
        if (callback.action == SEARCH_ACTION_LOAD) CommonActivity.activity.loadSearchResult(callback.card)
    }
}
