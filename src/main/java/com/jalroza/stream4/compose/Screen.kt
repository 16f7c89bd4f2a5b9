package com.jalroza.stream4.compose

import androidx.compose.runtime.Composable
import com.jalroza.stream.ui.settings.Globals

/** A screen shown by a compose fragment. */
interface Screen {
    @Composable
    fun Content()
}

/** Layout flags, combined with `or`. */
const val PHONE: Int = 1
const val TV: Int = 2
const val EMULATOR: Int = 4

/** True when the layout in use is one of [flags]. */
fun isLayout(flags: Int): Boolean = Globals.isLayout(flags)

@JvmName("isLayoutOf")
fun Int.isLayout(): Boolean = isLayout(this)
