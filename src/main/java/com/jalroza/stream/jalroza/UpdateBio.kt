/*
 * Posts a new bio through accountCall with busy set during the call; success clears the dialog and
 * bumps reload, failure shows msg.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun updateBio(
    n: String,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    dialog: MutableState<String?>,
    reload: MutableState<Int>,
    ctx: Context,
    toast: (Context, String) -> Unit
) {
    busy.value = true
    // Drops an earlier error before the new attempt.
    err.value = null
    val (ok, msg) = accountCall("POST", "/profile", mapOf("bio" to n))
    busy.value = false
    if (ok) {
        dialog.value = null; err.value = null; busy.value = false
        // Incrementing hands observers a changed value.
        reload.value++
        toast(ctx, "Bio updated")
    } else err.value = msg
}
