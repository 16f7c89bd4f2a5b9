/*
 * Posts a star rating on the IO dispatcher; on success the reply redraws the curtain body in
 * place, otherwise a toast reports failure.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveRating(ctx: Context, id: Int, stars: Int, body: LinearLayout, scope: CoroutineScope, dlg: Dialog) {
    val res = withContext(Dispatchers.IO) { JalrozaApi.post("/premiere/$id/rate", mapOf("stars" to stars)) }
    if (res?.optBoolean("ok", false) == true) {
        // Drop the cached premiere so the next load reflects the new rating
        JalrozaPremiere.cache = null
        JalrozaPremiere.curtainFill(body, ctx, scope, id, dlg, res)
    } else {
        // A blank or absent server message falls back to the fixed text, so the toast is never
        // empty.
        JalrozaPremiere.toast(ctx, res?.optString("message")?.ifBlank { "Could not save." } ?: "Could not save.")
    }
}
