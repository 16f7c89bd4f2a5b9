/*
 * Deletes the account after password confirmation, then signs out locally with a toast, or shows
 * the returned message as the dialog error.
 */
package com.jalroza.stream.jalroza

import android.content.Context

import androidx.compose.runtime.MutableState

/** ── DELETE ACCOUNT (DELETE /auth/account, then local sign-out) ── */
internal suspend fun deleteAccount(
    v: List<String>, busy: MutableState<Boolean>, err: MutableState<String?>,
    signedIn: MutableState<Boolean>, reload: MutableState<Int>,
    dialog: MutableState<String?>, ctx: Context
) {
    busy.value = true; err.value = null
    val body = mapOf("password" to v[0])
    val (ok, msg) = accountCall("DELETE", "/auth/account", body)
    // Cleared before branching, so a failed call leaves the dialog open for another try.
    busy.value = false
    if (ok) { signOutLocal(signedIn, reload, dialog, err, busy); toast(ctx, "Account deleted") }
    else err.value = msg
}
