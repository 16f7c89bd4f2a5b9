package com.jalroza.stream.utils

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.jalroza.stream.CloudStreamApp
import com.jalroza.stream.R
import com.jalroza.stream.mvvm.logError

object UIHelper {
    /** Navigates the main navigation host of this activity to [navigation] (a destination or action id). */
    fun Activity?.navigate(@IdRes navigation: Int, arguments: Bundle? = null) {
        val host = (this as? FragmentActivity)?.supportFragmentManager
            ?.findFragmentById(R.id.nav_host_fragment) as? NavHostFragment ?: return
        try {
            host.navController.navigate(navigation, arguments)
        } catch (e: Exception) {
            logError(e)
        }
    }

    fun navigate(activity: Activity?, @IdRes navigation: Int) = activity.navigate(navigation)

    fun colorFromAttribute(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    fun dismissSafe(dialog: Dialog?, activity: Activity?) {
        if (dialog?.isShowing == true && activity?.isFinishing == false) dialog.dismiss()
    }

    /** Columns of a poster grid: one per 120 dp of screen width, at least three. */
    fun Activity.getSpanCount(): Int {
        val metrics = resources.displayMetrics
        return (metrics.widthPixels / metrics.density / 120).toInt().coerceAtLeast(3)
    }

    fun clipboardHelper(label: UiText, text: CharSequence) {
        val context = CloudStreamApp.context ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label.asStringNull(context), text))
    }

    val Int.toPx: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()
}
