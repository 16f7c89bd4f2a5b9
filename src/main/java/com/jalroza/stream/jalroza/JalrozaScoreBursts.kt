/*
 * Polls a live score endpoint for one event in a loop tied to a view's attachment, and shows a
 * short animated card over a ConstraintLayout for each newly seen wicket or six. attach runs the
 * loop on a main-thread scope that is cancelled on detach, fetches on the IO dispatcher, and
 * advances a timestamp cursor. It calls burst in line for each qualifying ball, and burst suspends
 * for about 2.6 seconds. Bursts from one response therefore play one after another, and they push
 * back the next poll.
 */
package com.jalroza.stream.jalroza

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalroza.stream4.AppSettings

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Polls /live/{id}/score with a since cursor while the view is attached, and
 * pops a brief centered "WICKET!" / "SIX!" burst for fresh ball events
 * (Reduce motion + haptics respected).
 */
internal object JalrozaScoreBursts {

    /** Starts polling for [eid]; the polling scope is cancelled when [box] detaches. */
    fun attach(box: View, root: ConstraintLayout, eid: String) {
        // The scope runs on Main so burst can touch views directly, and only the network call
        // moves to IO.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        box.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Cancelling stops the loop at its next suspension point, and if a card is on screen
            // burst removes it.
            override fun onViewDetachedFromWindow(v: View) { scope.cancel() }
        })
        scope.launch {
            var since = 0L        // highest ball ts already seen
            var primed = false    // first poll only seeds the cursor (no replay burst)
            while (isActive) {
                var sec = 15
                try {
                    val j = withContext(Dispatchers.IO) {
                        JalrozaApi.get("/live/$eid/score",
                            mapOf("behind" to "0", "since" to since.toString()))
                    }
                    if (j != null) {
                        // The server's "next" value sets the wait in seconds, clamped to 5–120: 2
                        // becomes 5, 300 becomes 120, and a missing value gives 15. After a null
                        // response or an exception the wait stays at 15.
                        sec = j.optInt("next", 15).coerceIn(5, 120)
                        val balls = j.optJSONArray("balls")
                        if (balls != null) {
                            // Example: with since=100 and ball timestamps 90, 120 and 110, the
                            // ball at 90 is skipped, both others can burst, and since becomes 120.
                            var maxTs = since
                            for (i in 0 until balls.length()) {
                                val b = balls.optJSONObject(i) ?: continue
                                val ts = b.optLong("ts", 0)
                                // Balls at or below the cursor are skipped, so balls the server
                                // sends again never burst twice.
                                if (ts <= since) continue
                                if (ts > maxTs) maxTs = ts
                                // The first non-null response only advances the cursor. It still
                                // sets primed even if it has no "balls" array.
                                if (!primed) continue // seeding: no burst for history
                                // The match is a substring test on the array's JSON text, so it
                                // only hits the exact string element "wicket" or "six". Wicket is
                                // tested first, so a ball with both shows only WICKET!.
                                val ev = b.optJSONArray("ev")?.toString().orEmpty()
                                when {
                                    "\"wicket\"" in ev -> burst(root, "WICKET!", b.optString("team", ""), b.optString("text", ""), true)
                                    "\"six\"" in ev -> burst(root, "SIX!", b.optString("team", ""), b.optString("text", ""), false)
                                }
                            }
                            since = maxTs
                        }
                        primed = true
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so the loop ends. Any other failure is swallowed
                    // and retried after the default 15 seconds.
                    if (e is CancellationException) throw e
                }
                delay(sec * 1000L)
            }
        }
    }

    /**
     * Builds the card, centres it, fades it in, holds it for 2.2 s, fades it out, then waits 400
     * ms so the 300 ms exit finishes before the caller moves on.
     */
    private suspend fun burst(root: ConstraintLayout, word: String, team: String, text: String, wicket: Boolean) {
        val ctx = root.context
        val dp = ctx.resources.displayMetrics.density
        fun px(n: Int) = (n * dp).toInt()
        val accent = jalrozaAccent(ctx)
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(px(26), px(14), px(26), px(14))
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                if (wicket) intArrayOf(0xFFE0313B.toInt(), 0xFF3A0A10.toInt())
                else intArrayOf(accent, 0xFFE0313B.toInt())
            ).apply {
                cornerRadius = px(22).toFloat()
                setStroke(px(2), if (wicket) accent else 0xFFFFFFFF.toInt())
            }
            elevation = px(12).toFloat()
            addView(TextView(ctx).apply {
                this.text = word
                textSize = 34f
                setTypeface(null, Typeface.BOLD)
                setTextColor(0xFFFFFFFF.toInt())
                letterSpacing = 0.06f
                gravity = Gravity.CENTER
            })
            // Example: team "IND" with text "Kohli b Starc, 45 (30)" gives "IND - Kohli b Starc".
            // The text is cut at its first comma and to 48 characters. If both parts are blank, no
            // subtitle view is added.
            val sub = (if (team.isNotBlank()) "$team - " else "") + text.substringBefore(",").take(48)
            if (sub.isNotBlank()) addView(TextView(ctx).apply {
                this.text = sub
                textSize = 12f
                setTextColor(0xFFF3F4F6.toInt())
                gravity = Gravity.CENTER
                maxLines = 2
                maxWidth = px(260)
            })
        }
        // Constraining all four edges to the parent centres the card.
        root.addView(card, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        })
        val reduceMotion = AppSettings(ctx).ui.reduceMotion.get()
        card.alpha = 0f
        // With reduce motion on, the scale stays at 1, so the entrance is only a fade.
        if (!reduceMotion) { card.scaleX = 0.4f; card.scaleY = 0.4f }
        card.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(280).setInterpolator(OvershootInterpolator()).start()
        if (AppSettings(ctx).ui.hapticsEnabled.get())
            card.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // If cancelled during the hold, the card is removed at once instead of fading out, and the
        // cancellation is rethrown.
        try {
            delay(2200)
        } catch (e: CancellationException) {
            card.animate().cancel()
            root.removeView(card)
            throw e
        }
        // The end action removes the card once the fade completes. The delay below outlasts the
        // 300 ms animation.
        card.animate().alpha(0f).translationY(if (reduceMotion) 0f else -px(40).toFloat())
            .setDuration(300).withEndAction { root.removeView(card) }.start()
        delay(400)
    }
}
