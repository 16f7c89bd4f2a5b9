/*
 * Removes the profile photo, closes the dialog either way, and on success refreshes the avatar.
 */
package com.jalroza.stream.jalroza

import android.content.Context

import androidx.compose.runtime.MutableState

/** ── Remove the uploaded profile photo ── */
internal suspend fun removeAvatarPhoto(
    dialog: MutableState<String?>, err: MutableState<String?>, busy: MutableState<Boolean>,
    reload: MutableState<Int>, ctx: Context
) {
    val ok = JalrozaPhotos.removePhoto()
    closeDialog(dialog, err, busy)
    if (ok) {
        JalrozaAvatar.invalidate()
        // Incrementing the counter signals observers of reload to refresh.
        reload.value += 1
        toast(ctx, "Photo removed")
    } else toast(ctx, "Could not remove photo")
}
