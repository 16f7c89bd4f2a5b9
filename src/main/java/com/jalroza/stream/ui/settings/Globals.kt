package com.jalroza.stream.ui.settings

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.jalroza.stream.CloudStreamApp

object Globals {
    private const val PHONE = 1
    private const val TV = 2

    /** True when the layout in use is one of [flags]: TV on a device in television mode, else phone. */
    fun isLayout(flags: Int): Boolean = (layout() and flags) != 0

    private fun layout(): Int {
        val mode = CloudStreamApp.context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return if (mode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) TV else PHONE
    }
}
