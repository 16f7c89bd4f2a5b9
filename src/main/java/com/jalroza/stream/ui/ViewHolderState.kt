/*
 * A RecyclerView holder built on a view binding's root.
 */
package com.jalroza.stream.ui

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

open class ViewHolderState<T>(val view: ViewBinding) : RecyclerView.ViewHolder(view.root)
