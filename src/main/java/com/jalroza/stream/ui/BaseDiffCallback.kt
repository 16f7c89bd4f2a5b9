/*
 * Wraps two comparison lambdas as a DiffUtil callback: the first decides same identity, the second
 * decides same displayed contents.
 */
package com.jalroza.stream.ui

import androidx.recyclerview.widget.DiffUtil

open class BaseDiffCallback<T : Any>(
    private val itemSame: (T, T) -> Boolean,
    private val contentSame: (T, T) -> Boolean,
) : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = itemSame(oldItem, newItem)

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = contentSame(oldItem, newItem)
}
