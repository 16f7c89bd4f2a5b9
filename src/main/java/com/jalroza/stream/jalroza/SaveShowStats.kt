package com.jalroza.stream.jalroza

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Expects the caller to have set statsOn to on already; success leaves it untouched.
 */
internal suspend fun saveShowStats(
    on: Boolean,
    statsOn: MutableState<Boolean>,
    ctx: Context,
    toast: (Context, String) -> Unit
) {
    val (ok, msg) = accountCall("POST", "/profile", mapOf("showStats" to on))
    if (!ok) {
        // Put the switch back when the server rejects the change
        statsOn.value = !on
        toast(ctx, msg ?: "Failed")
    }
}
