package com.jalroza.stream.jalroza

import android.app.Dialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lobby dialog tick: refreshes the hall count and the MM:SS countdown against the
// server clock. Once content is set on the watch session, the curtains slide open
// and the dialog closes.
private val LOBBY_TICK_MS: Long = 500L

internal class LobbyTickRunnable(
    private val dialog: Dialog,
    private val hallLabel: TextView,
    private val starts: Long,
    private val opening: Ref.BooleanRef,
    private val big: TextView,
    private val curLeft: View,
    private val curRight: View,
    private val lastPoke: Ref.LongRef,
    private val scope: CoroutineScope,
    private val code: String,
) : Runnable {
    override fun run() {
        // Once the dialog is gone the tick returns without reposting, which ends the loop.
        if (!dialog.isShowing) return
        if (!JalrozaPremiere.inPremiere) { dialog.dismiss(); return }
        // Shown as at least 1 so the hall never reads "0 in the hall".
        hallLabel.text = "${max(JalrozaPremiere.inHall, 1)} in the hall"
        val remaining = starts - JalrozaPremiere.serverNow()
        when {
            JalrozaWatchSession.contentId.isBlank() -> {
                if (remaining > 0) {
                    val s = remaining / 1000
                    // E.g. 125_400 ms left gives s = 125, shown as "02:05". Minutes are not
                    // capped, so 6000 s shows "100:00".
                    big.text = String.format("%02d:%02d", s / 60, s % 60)
                } else {
                    big.text = "NOW"
                    // Start time has passed but no content yet: poke the lobby,
                    // at most once every 5 seconds.
                    val stamp = System.currentTimeMillis()
                    if (stamp - lastPoke.element > 5_000) {
                        lastPoke.element = stamp
                        scope.launch { lobbyTick(code) }
                    }
                }
                // Reposts only while content is blank. Once the curtains open, neither branch
                // reposts, so the ticking stops.
                JalrozaPremiere.main.postDelayed(this, LOBBY_TICK_MS)
            }
            !opening.element -> {
                // Content arrived: open the curtains once, then close the dialog.
                opening.element = true
                big.text = "ENJOY"
                curLeft.animate().translationX(-curLeft.width.toFloat()).setDuration(1200).start()
                curRight.animate().translationX(curRight.width.toFloat()).setDuration(1200).start()
                // The 1400 ms delay outlasts the 1200 ms slide, so the curtains finish before
                // dismissal. Dismiss errors are ignored.
                JalrozaPremiere.main.postDelayed({ try { dialog.dismiss() } catch (e: Exception) {} }, 1400)
            }
        }
    }
}
