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

    /** The layout setting as last taken (-1 automatic), null until then. */
    private var chosen: Int? = null

    /** True when the layout in use is one of [flags]. */
    fun isLayout(flags: Int): Boolean = (layout() and flags) != 0

    /** Takes the layout setting again (as the activity starts, or after it changed). */
    fun updateTv(activity: Activity) {
        chosen = AppSettings(activity).ui.layout.get()
    }

    /** The chosen layout (0 phone, 1 TV, 2 emulator); automatic: TV in television mode, else phone. */
    private fun layout(): Int {
        val context = CloudStreamApp.context
        return when (chosen ?: context?.let { AppSettings(it).ui.layout.get() }) {
            0 -> PHONE
            1 -> TV
            2 -> EMULATOR
            else -> {
                val mode = context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                if (mode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) TV else PHONE
            }
        }
    }
}
