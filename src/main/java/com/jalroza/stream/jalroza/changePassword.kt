/*
 * Submits a password change, then either closes the dialog with a toast or shows the returned
 * message as its error.
 */
package com.jalroza.stream.jalroza

import android.content.Context

import androidx.compose.runtime.MutableState

/** ── CHANGE PASSWORD (POST /auth/password) ── */
internal suspend fun changePassword(
    v: List<String>, busy: MutableState<Boolean>, err: MutableState<String?>,
    dialog: MutableState<String?>, ctx: Context
) {
    busy.value = true; err.value = null
    // v needs three entries, in order: current, new, confirmation.
    val body = mapOf("current_password" to v[0], "password" to v[1], "password_confirmation" to v[2])
    val (ok, msg) = accountCall("POST", "/auth/password", body)
    busy.value = false
    if (ok) { closeDialog(dialog, err, busy); toast(ctx, "Password changed") }
    else err.value = msg
}
