package com.jalroza.stream.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A grid list whose column count is set by its owner. */
class AutofitRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private val manager = GridLayoutManager(context, 1)

    init {
        layoutManager = manager
    }

    fun setSpanCount(count: Int) {
        manager.spanCount = count.coerceAtLeast(1)
    }
}
