/*
 * Shows a list of strings as rows, each from the logcat item layout with the string as its text.
 */
package com.jalroza.stream.ui.settings

import android.view.LayoutInflater
import android.view.ViewGroup

import com.jalroza.stream.databinding.ItemLogcatBinding
import com.jalroza.stream.ui.BaseDiffCallback
import com.jalroza.stream.ui.NoStateAdapter
import com.jalroza.stream.ui.ViewHolderState

/**
 * Both diff checks use string equality, so two equal lines count as the same item.
 */
class LogcatAdapter() : NoStateAdapter<String>(BaseDiffCallback(String::equals, String::equals)) {

    override fun onCreateContent(parent: ViewGroup): ViewHolderState<Any> {
        val binding = ItemLogcatBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolderState(binding)
    }

    override fun onBindContent(holder: ViewHolderState<Any>, item: String, position: Int) {
        ((holder.view as? ItemLogcatBinding?)?.apply {
            logText.text = item
        })
    }
}
