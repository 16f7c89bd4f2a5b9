/*
 * Submits a vote for one option of a premiere on the IO dispatcher and redraws the curtain body
 * from the reply, or toasts the server's message.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun voteTile(ctx: Context, id: Int, option: Int, body: LinearLayout, scope: CoroutineScope, dlg: Dialog) {
    val res = withContext(Dispatchers.IO) { JalrozaApi.post("/premiere/$id/vote", mapOf("option" to option)) }
    if (res?.optBoolean("ok", false) == true) {
        // Unlike rating, no cached premiere is cleared here.
        JalrozaPremiere.curtainFill(body, ctx, scope, id, dlg, res)
    } else {
        JalrozaPremiere.toast(ctx, res?.optString("message")?.ifBlank { "Could not vote." } ?: "Could not vote.")
    }
}
