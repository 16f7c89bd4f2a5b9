/*
 * Shows a logged-in user's Gold Pass watch streak as a card. It loads the streak state from
 * "/goldpass" once off the main thread and keeps it in one Compose state object. All chip styling,
 * the status text and the progress bar are derived from that object on each recomposition. When a
 * reward is claimable, the progress section is replaced by a button that posts "/goldpass/claim",
 * shows a Toast and then reloads the state, so the card redraws from the server's new values.
 */
package com.jalroza.stream.jalroza

import android.widget.Toast
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gold Pass card: a seven-day watch streak ladder that unlocks a free Premium
 * day. Renders nothing without a token or until the /goldpass state is loaded.
 */
@Composable
fun JalrozaGoldPassCard() {
    // Only shown for a logged-in user.
    if (JalrozaApi.token.isBlank()) return

    // Captured here so the claim coroutine can show Toasts after the network call returns.
    val ctx = LocalContext.current
    // This scope is bound to the composition, so a claim still in flight is cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()

    val gold = Color(0xFFF2B33D)
    val goldHi = Color(0xFFFFD98A)
    val inact = Color(0xFFC1121F)
    val muted = Color(0xFFA8968A)

    // Starts as null and is replaced by the initial load and again after a successful claim; each
    // assignment triggers a recomposition.
    var state by remember { mutableStateOf<JSONObject?>(null) }
    // True from the tap until the claim response arrives; it disables the button and changes its
    // label.
    var busy by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time the card enters composition and is not
    // repeated on recomposition or retried after a null result.
    LaunchedEffect(Unit) {
        state = withContext(Dispatchers.IO) { JalrozaApi.get("/goldpass") }
    }

    val s = state ?: return // Not loaded yet (or request failed): render nothing

    val streak = s.optInt("streak", 0)
    val litToday = s.optBoolean("lit_today", false)
    val needSec = s.optInt("need_seconds", 600)
    // Capped at the goal, so the bar never overfills and the minutes left never go negative; for
    // example 700 seconds watched against a 600-second goal becomes 600.
    val sofarSec = s.optInt("today_seconds", 0).coerceAtMost(needSec)
    val labels = s.optJSONArray("day_labels")
    // A reward is claimable only when reward_id is present, non-null and positive.
    val claimable = !s.isNull("reward_id") && s.optInt("reward_id", 0) > 0

    // The alpha runs from 0.45 to 1 over 800 ms and then reverses, endlessly; it pulses the border
    // of the "today" chip.
    val pulse = rememberInfiniteTransition(label = "gp")
    val pulseA by pulse.animateFloat(
        initialValue = 0.45f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "gpa",
    )

    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFF2A1A08), Color(0xFF140C06), Color(0xFF2A0A0C))))
            .border(1.dp, gold.copy(alpha = 0.6f), shape)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Gold Pass", color = goldHi, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            Text("RESETS IF YOU MISS A DAY", color = muted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
        }

        // ── 7-day row ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Chip i stands for day i + 1.
            repeat(7) { i ->
                val done = i < streak
                // Marks the next unlit day, but only while today is unlit and no reward is
                // waiting. With streak 3 and today unlit, chip 3 (day 4) pulses; once today is
                // lit, no chip is marked as today.
                val isToday = !litToday && i == streak && !claimable
                // The final chip keeps a full-strength gold border until it is reached.
                val last = i == 6 && !done
                val chipShape = RoundedCornerShape(8.dp)
                // Branch order decides the look: a filled chip is always gold, whatever the other
                // flags say.
                val chipMod = when {
                    done -> Modifier.background(Brush.verticalGradient(listOf(goldHi, gold, Color(0xFFB07A1C))))
                    isToday -> Modifier
                        .background(inact.copy(alpha = 0.25f))
                        .border(1.5.dp, inact.copy(alpha = pulseA), RoundedCornerShape(8.dp))
                    else -> Modifier.border(1.dp, if (last) gold else gold.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                }
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.62f)
                            .clip(chipShape)
                            .then(chipMod),
                        contentAlignment = Alignment.Center,
                    ) {
                        val numColor = when {
                            done -> Color(0xFF1A0B0B)
                            isToday -> Color.White
                            last -> gold
                            else -> Color(0xFF6B5A4A)
                        }
                        // The seventh chip shows a star instead of a number.
                        Text(if (i == 6) "★" else "${i + 1}", color = numColor, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    // Labels come from the server. A missing array, or an index past its end,
                    // gives an empty label.
                    val lbl = when {
                        isToday -> "TODAY"
                        else -> labels?.optString(i) ?: ""
                    }
                    Text(lbl, color = muted, fontSize = 7.5.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(top = 3.dp))
                }
            }
        }

        // When a reward is waiting, the claim button replaces the progress text and bar.
        if (claimable) {
            Text(
                "You did it! 7 days in a row. Your free Premium day is ready.",
                color = Color(0xFFE9DCCB),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
            Text(
                text = if (busy) "Starting..." else "Start my Premium day",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFFFF4A55), inact, Color(0xFF7A0A12))))
                    .tvFocus()
                    .clickable(enabled = !busy) {
                        // Set before launching, so the recomposed button is disabled before a
                        // second tap can start another claim.
                        busy = true
                        scope.launch {
                            val r = withContext(Dispatchers.IO) { JalrozaApi.post("/goldpass/claim", emptyMap()) }
                            // Cleared on both outcomes, so the button works again after a failure.
                            busy = false
                            if (r == null || !r.optBoolean("ok", false)) {
                                // Uses the server's message if there is one; a null response or an
                                // empty message falls back to the generic text.
                                Toast.makeText(ctx, r?.optString("message")?.ifEmpty { "Could not start it. Try again." } ?: "Could not start it. Try again.", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(ctx, "Premium is on for 24 hours. Enjoy!", Toast.LENGTH_LONG).show()
                                // Reloads the state so the card shows the server's view after the
                                // claim. A null reload sets state to null, and the card then
                                // renders nothing.
                                state = withContext(Dispatchers.IO) { JalrozaApi.get("/goldpass") }
                            }
                        }
                    }
                    .padding(vertical = 12.dp),
            )
        } else {
            // Rounds the remaining seconds up to whole minutes: 61 seconds left gives (61 + 59) /
            // 60 = 2, and 0 seconds gives 0.
            val minLeft = ((needSec - sofarSec) + 59) / 60
            val copy = when {
                // With the sixth day lit, the next day completes the seven-day ladder.
                litToday && streak >= 6 -> "Day $streak is lit. Watch tomorrow to win the ticket!"
                litToday -> "Day $streak is lit. Come back tomorrow for day ${streak + 1}."
                else -> "Watch $minLeft more min today to light up day ${streak + 1}."
            }
            Text(copy, color = Color(0xFFE9DCCB), fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
            // A fraction of the goal between 0 and 1; forcing the divisor to at least 1 avoids
            // dividing by zero when need_seconds is 0.
            val frac = if (litToday) 1f else sofarSec.toFloat() / needSec.coerceAtLeast(1)
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0x14FFFFFF)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(frac)
                        .height(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Brush.horizontalGradient(listOf(inact, gold))),
                )
            }
            // Integer division rounds down here, so 599 of 600 seconds reads "9 OF 10 MIN TODAY"
            // while the text above says 1 minute is left.
            Text(
                if (litToday) "TODAY DONE" else "${sofarSec / 60} OF ${needSec / 60} MIN TODAY",
                color = muted,
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 4.dp).alpha(0.9f),
            )
        }
    }
}
