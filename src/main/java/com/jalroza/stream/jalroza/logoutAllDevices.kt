/*
 * Ends sessions on every device, then signs out locally; on failure it closes the dialog and
 * toasts the message.
 */
package com.jalroza.stream.jalroza

import android.content.Context

import androidx.compose.runtime.MutableState

/** ── LOGOUT ALL DEVICES (POST /auth/logout-all, then local sign-out) ── */
internal suspend fun logoutAllDevices(
    signedIn: MutableState<Boolean>, reload: MutableState<Int>, dialog: MutableState<String?>,
    err: MutableState<String?>, busy: MutableState<Boolean>, ctx: Context
) {
    // No body is sent, and busy is not raised before the call.
    val (ok, msg) = accountCall("POST", "/auth/logout-all")
    if (ok) { signOutLocal(signedIn, reload, dialog, err, busy); toast(ctx, "Signed out everywhere") }
    else { closeDialog(dialog, err, busy); toast(ctx, msg ?: "Failed") }
}
