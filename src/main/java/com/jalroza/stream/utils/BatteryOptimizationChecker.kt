package com.jalroza.stream.utils

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.jalroza.stream.mvvm.logError

object BatteryOptimizationChecker {
    /** True while the system optimises the app's battery use, which can stop background work. */
    fun isAppRestricted(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return !power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Asks the system to let the app run unrestricted. */
    @SuppressLint("BatteryLife")
    fun showRequestIgnoreBatteryOptDialog(context: Context) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            logError(e)
        }
    }
}
