/*
 * Sends a new name by PATCH through accountCall; success clears the dialog and bumps reload,
 * failure puts msg, possibly null, in err.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun updateName(
    n: String,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    dialog: MutableState<String?>,
    reload: MutableState<Int>,
    ctx: Context,
    toast: (Context, String) -> Unit
) {
    busy.value = true
    err.value = null
    val (ok, msg) = accountCall("PATCH", "/auth/profile", mapOf("name" to n))
    // Reset before branching, so both outcomes end not busy.
    busy.value = false
    if (ok) {
        dialog.value = null; err.value = null; busy.value = false
        reload.value++
        toast(ctx, "Name updated")
    } else err.value = msg
}
