package com.jalroza.stream.ui

import androidx.recyclerview.widget.RecyclerView

/** Drops the item views this list keeps for reuse, so new ones are made with the current settings. */
fun RecyclerView.clear() {
    recycledViewPool.clear()
}
