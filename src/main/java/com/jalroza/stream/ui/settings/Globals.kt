package com.jalroza.stream.ui.settings

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream4.AppSettings

object Globals {
    private const val PHONE = 1
    private const val TV = 2
    private const val EMULATOR = 4

    private var current: Int? = null

    /** True when the layout in use is one of [flags]. */
    fun isLayout(flags: Int): Boolean = (layout() and flags) != 0

    /** Takes the layout from the setting again (as the activity starts, or after it changed). */
    fun updateTv(activity: Activity) {
        current = layoutOf(activity)
    }

    private fun layout(): Int = current ?: CloudStreamApp.context?.let { layoutOf(it) } ?: PHONE

    /** The layout setting (0 phone, 1 TV, 2 emulator); automatic: TV in television mode, else phone. */
    private fun layoutOf(context: Context): Int = when (AppSettings(context).ui.layout.get()) {
        0 -> PHONE
        1 -> TV
        2 -> EMULATOR
        else -> {
            val mode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if (mode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) TV else PHONE
        }
    }
}
