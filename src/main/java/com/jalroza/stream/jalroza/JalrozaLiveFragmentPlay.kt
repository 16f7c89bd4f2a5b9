package com.jalroza.stream.jalroza

import androidx.navigation.fragment.findNavController
import com.jalroza.stream.R

/** Play a fetched live stream (if it yields a player bundle). */
internal suspend fun JalrozaLiveFragment.playReply(r: VlStreamReply) {
    // Mark a pending live launch for the player skin.
    JalrozaPlayerSkin.pendingLive = true
    JalrozaPlayerSkin.pendingAt = System.currentTimeMillis()
    // The flag and timestamp are set before this check, so they stay set even when nothing plays.
    val args = JalrozaLive.playerBundle(r)
    if (args == null) { toast("No playable stream."); return }
    try { findNavController().navigate(R.id.global_to_navigation_player, args) }
    catch (_: Exception) { toast("Could not open the player.") }
}
