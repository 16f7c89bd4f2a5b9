package com.jalroza.stream.utils

import com.jalroza.stream.CloudStreamApp

object DataStoreHelper {
    private const val SELECTED_KEY = "data_store_helper/selected_key_index"

    /** The profile whose keys are in use; 0 is the account owner's. */
    var selectedKeyIndex: Int
        get() = CloudStreamApp.getKey<Int>(SELECTED_KEY) ?: 0
        set(value) = CloudStreamApp.setKey(SELECTED_KEY, value)
}
