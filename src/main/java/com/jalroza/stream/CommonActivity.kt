/*
 * Holds the current activity so toasts can be shown from anywhere, and applies the app theme to an
 * activity.
 */
package com.jalroza.stream

import android.app.Activity
import android.widget.Toast
import androidx.annotation.StringRes

object CommonActivity {
    var activity: Activity? = null

    fun showToast(@StringRes message: Int, duration: Int = Toast.LENGTH_SHORT) {
        // With no activity set the toast is dropped; runOnUiThread lets callers on any thread show
        // it.
        val act = activity ?: return
        act.runOnUiThread { Toast.makeText(act, message, duration).show() }
    }

    /** Applies the app theme, which defines the colour attributes the screens resolve. */
    fun loadThemes(act: Activity) {
        act.theme.applyStyle(R.style.AppTheme, true)
        // The JalrozaEmber style is layered over AppTheme only when it is the saved theme choice;
        // the second applyStyle overrides the attributes both define.
        if (com.jalroza.stream4.AppSettings(act).ui.theme.get() == "JalrozaEmber") act.theme.applyStyle(R.style.JalrozaEmber, true)
    }
}
