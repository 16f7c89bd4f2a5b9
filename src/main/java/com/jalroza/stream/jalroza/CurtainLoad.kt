/*
 * Loads a premiere's curtain-call data on the IO dispatcher, then fills and shows the dialog, or
 * reports failure and dismisses it.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCurtain(ctx: Context, dlg: Dialog, id: Int, body: LinearLayout, scope: CoroutineScope) {
    val data = withContext(Dispatchers.IO) { JalrozaApi.get("/premiere/$id/curtain") }
    // A null response or a missing or false ok flag counts as failure.
    if (data?.optBoolean("ok", false) == true) {
        JalrozaPremiere.curtainFill(body, ctx, scope, id, dlg, data)
        dlg.show()
    } else {
        JalrozaPremiere.toast(ctx, "Could not load the curtain call.")
        dlg.dismiss()
    }
}
