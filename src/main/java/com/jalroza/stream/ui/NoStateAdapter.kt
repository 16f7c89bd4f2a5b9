package com.jalroza.stream.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

/** A list adapter whose holders keep no state of their own: subclasses create and fill the content. */
abstract class NoStateAdapter<T : Any>(diffCallback: DiffUtil.ItemCallback<T>) :
    ListAdapter<T, ViewHolderState<Any>>(diffCallback) {

    abstract fun onCreateContent(parent: ViewGroup): ViewHolderState<Any>

    abstract fun onBindContent(holder: ViewHolderState<Any>, item: T, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderState<Any> =
        onCreateContent(parent)

    override fun onBindViewHolder(holder: ViewHolderState<Any>, position: Int) =
        onBindContent(holder, getItem(position), position)
}
