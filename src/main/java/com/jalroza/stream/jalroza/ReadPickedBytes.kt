/*
 * Reads all bytes behind a content Uri; null when unopenable or any exception.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.net.Uri

internal suspend fun readPickedBytes(ctx: Context, uri: Uri): ByteArray? = try {
    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
} catch (e: Exception) {
    null
}
