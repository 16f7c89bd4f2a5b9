/*
 * Shows a "chip unlocked" toast for badges the user has newly earned. check runs in a coroutine:
 * it fetches /badges on the IO dispatcher, then collect walks the JSON tree and gathers badge
 * objects by key. It compares them with the comma-joined key set stored under "chips_seen" in
 * shared preferences and posts show for up to two unseen badges onto the host. show builds a card,
 * animates it in at the top of the host, holds it, fades it out and removes it.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lounge chips. Remembers which badge keys the user has already seen; when
 * new ones appear, shows up to two of them at the top as a small
 * "chip unlocked" toast. The first ever check just snapshots (no flood of
 * old chips). Badges are found anywhere in the /badges response.
 */
internal object LoungeChips {

    /**
     * Depth-first walk starting at depth 0, so nesting levels 0 to 5 are examined and anything
     * deeper is ignored. An object counts as a badge only with a non-blank key, a label and a
     * non-null awardedAt. Its children are still searched after it matches. A repeated key
     * overwrites the earlier entry but keeps its first insertion position.
     */
    private fun collect(v: Any?, out: MutableMap<String, JSONObject>, depth: Int) {
        if (depth > 5 || v == null) return
        when (v) {
            is JSONObject -> {
                val key = v.optString("key", "")
                if (key.isNotBlank() && v.has("label") && v.has("awardedAt") &&
                    !v.isNull("awardedAt")) out[key] = v
                v.keys().forEach { collect(v.opt(it), out, depth + 1) }
            }
            is JSONArray -> for (i in 0 until v.length()) collect(v.opt(i), out, depth + 1)
        }
    }

    suspend fun check(host: FrameLayout) {
        // Without a token nothing is fetched and the stored set is left unchanged.
        if (JalrozaApi.token.isBlank()) return
        // Any exception from the request becomes null, which returns before preferences are read
        // or written.
        val j = withContext(Dispatchers.IO) {
            try { JalrozaApi.get("/badges") } catch (e: Exception) { null }
        } ?: return
        val earned = mutableMapOf<String, JSONObject>()
        collect(j, earned, 0)
        val ctx = host.context.applicationContext
        val sp = ctx.getSharedPreferences("jalroza_lounge", Context.MODE_PRIVATE)
        // An empty or failed response never wipes the stored set; with nothing stored yet, an
        // empty set is saved as the first snapshot.
        if (earned.isEmpty()) {
            if (!sp.contains("chips_seen")) sp.edit().putString("chips_seen", "").apply()
            return
        }
        // Read before the overwrite below; null means the key was never written.
        val seenRaw = sp.getString("chips_seen", null)
        // Remember the current set first — next time only NEW keys fire.
        sp.edit().putString("chips_seen", earned.keys.joinToString(",")).apply()
        if (seenRaw == null) return // first ever check: snapshot only

        // An empty snapshot splits to a set holding only "", so every earned key then counts as
        // fresh. Example: stored "a,b" and earned a,b,c,d,e in walk order gives c and d. Because e
        // was already saved as seen above, it is never shown.
        val seen = seenRaw.split(",").toSet()
        val fresh = earned.filterKeys { it !in seen }.values.take(2)
        // Timing example: the second toast is posted 3600 ms after the first. The first card needs
        // 380 ms to appear, 2600 ms to hold and 320 ms to fade, 3300 ms in all, so the two never
        // overlap.
        fresh.forEachIndexed { i, b ->
            host.postDelayed({ show(host, b) }, i * 3600L)
        }
    }

    private fun show(host: FrameLayout, b: JSONObject) {
        // A post that fires after the host has left the window is dropped silently.
        if (!host.isAttachedToWindow) return
        val ctx = host.context
        val accent = jalrozaAccent(ctx)
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(ctx, 18), px(ctx, 14), px(ctx, 18), px(ctx, 16))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF3A0A0F.toInt(), 0xFF15100C.toInt())).apply {
                cornerRadius = px(ctx, 16).toFloat(); setStroke(px(ctx, 1), 0xFFD81F2A.toInt())
            }
            elevation = px(ctx, 10).toFloat()
        }
        // Local text factory: the mono flag adds wide letter spacing and a monospace face, and
        // bold sets the default bold style.
        fun t(tx: String, sp: Float, color: Int, mono: Boolean, bold: Boolean = false) =
            TextView(ctx).apply {
                text = tx; textSize = sp; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD)
                if (mono) { letterSpacing = 0.22f; typeface = Typeface.MONOSPACE }
            }
        card.addView(t("CHIP UNLOCKED", 10f, 0xFFFF6B72.toInt(), true))
        card.addView(t(b.optString("label"), 17f, accent, false, bold = true).apply {
            setPadding(px(ctx, 14), px(ctx, 5), px(ctx, 14), px(ctx, 5))
            background = pill(0x33000000, px(ctx, 10).toFloat(), accent, px(ctx, 2))
            setShadowLayer(px(ctx, 6).toFloat(), 0f, 0f, ColorUtils.setAlphaComponent(accent, 160))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(ctx, 8) })
        // The literal text "null", which optString can return for a JSON null, is treated as
        // empty. A blank result then falls back to the default line.
        val desc = b.optString("description", "").let { if (it == "null") "" else it }
        card.addView(t(desc.ifBlank { "Now shows next to your name in the Lounge" }, 12f, 0xFFA89A86.toInt(), false).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = px(ctx, 8) })

        host.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = px(ctx, 24)
        })
        // The card starts transparent at 70% scale and overshoots to full size. Its end action
        // waits 2600 ms, then fades it while lifting it 20dp, and finally removes it from the
        // host.
        card.alpha = 0f; card.scaleX = 0.7f; card.scaleY = 0.7f
        card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(380)
            .setInterpolator(OvershootInterpolator(1.4f))
            .withEndAction {
                card.animate().alpha(0f).translationY(-px(ctx, 20).toFloat())
                    .setStartDelay(2600).setDuration(320)
                    .withEndAction { host.removeView(card) }.start()
            }.start()
    }
}
