/*
 * Reads the picked image off the main thread, rejects unreadable or oversized data, uploads it and
 * reports the outcome by toast; busy stays raised until just before each return.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPhoto(
    ctx: android.content.Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    busy.value = true
    // Falls back to JPEG when the resolver reports no type.
    val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
    val bytes = withContext(Dispatchers.IO) {
        // A missing stream and a thrown read error both end as null.
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    if (bytes == null) {
        busy.value = false
        toast(ctx, "Could not read that photo")
        return
    }
    // 6 MB upload limit
    if (bytes.size > 6291456) {
        busy.value = false
        toast(ctx, "Pick a photo under 6 MB")
        return
    }
    val (url, msg) = JalrozaPhotos.upload(bytes, mime)
    busy.value = false
    if (url != null) {
        JalrozaAvatar.invalidate()
        // Bumping reload changes observed state, so readers of it recompose.
        reload.value++
        toast(ctx, "Photo updated")
    } else {
        toast(ctx, msg)
    }
}

internal fun toast(ctx: Context, msg: String?) {
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
