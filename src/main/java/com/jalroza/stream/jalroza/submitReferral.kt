package com.jalroza.stream.jalroza

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/** ── REFERRALS (POST /referral) ── */
internal suspend fun submitReferral(
    raw: String, busy: MutableState<Boolean>, err: MutableState<String?>,
    dialog: MutableState<String?>, refInfo: MutableState<JSONObject?>,
    reload: MutableState<Int>, ctx: Context
) {
    busy.value = true; err.value = null
    // If the applier typed an email use `email`, else a referral `code`
    val body = if (raw.contains("@")) mapOf("email" to raw) else mapOf("code" to raw)
    val (ok, msg) = accountCall("POST", "/referral", body)
    // busy is cleared before the result check, so both the success and error paths re-enable
    // input.
    busy.value = false
    // On failure the dialog stays open with msg as its error.
    if (!ok) { err.value = msg; return }
    closeDialog(dialog, err, busy)
    refInfo.value = JalrozaApi.get("/referral/status")   // refresh referral status
    reload.value += 1
    toast(ctx, "3 days of Premium added")
}
