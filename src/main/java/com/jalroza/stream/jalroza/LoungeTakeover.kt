package com.jalroza.stream.jalroza

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.ColorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Room Takeover: one user's banner painted over the Lounge for a
 * limited time. State comes from GET /chat/takeover and a purchase
 * is made with POST /chat/takeover.
 */
object LoungeTakeover {
    /** The current takeover object as the server returns it;
     *  null when there is none. */
    @Volatile var cur: JSONObject? = null
    @Volatile var cost: Int = 100
    /** Local clock anchor: endsIn seconds are sampled at syncedAt,
     *  so a 1s ticker derives "left" without re-hitting the net. */
    internal var syncedAt: Long = 0L
    private val ui = Handler(Looper.getMainLooper())
    private var strip: FrameLayout? = null
    private var tick: Runnable? = null

    suspend fun refresh(): Boolean {
        if (JalrozaApi.token.isBlank()) return false
        val j = withContext(Dispatchers.IO) { JalrozaApi.get("/chat/takeover") }
            ?: return false
        if (j.has("cost")) cost = j.optInt("cost", cost)
        val t = j.optJSONObject("takeover")
        // Ids are compared with a missing id or no takeover counted as 0, so a switch between none
        // and a takeover whose id is 0 reports no change.
        val changed = (t?.optInt("id", 0) ?: 0) != (cur?.optInt("id", 0) ?: 0)
        cur = t
        syncedAt = System.currentTimeMillis()
        return changed
    }

    /** Seconds remaining, extrapolated from the last sync. */
    fun left(): Int {
        val t = cur ?: return 0
        // Can go negative after expiry, so callers test for <= 0. For example, endsIn 600 synced
        // 90s ago gives 510.
        return t.optInt("endsIn", 0) - ((System.currentTimeMillis() - syncedAt) / 1000).toInt()
    }

    /** Paint the takeover strip at the top of host and tick its
     *  clock; removes itself once the time runs out or host is
     *  detached. No takeover -> strip simply absent. */
    fun render(host: FrameLayout) {
        val ctx = host.context
        // Drop the previous ticker and strip first, so repeated renders never stack strips or run
        // two clocks.
        tick?.let { ui.removeCallbacks(it) }
        strip?.let { host.removeView(it) }
        strip = null
        val t = cur ?: return
        if (left() <= 0) return
        val vt = jalrozaAccent(ctx)

        val box = FrameLayout(ctx).apply {
            background = BannerDrawable.make(t.optJSONObject("payload")?.toString().orEmpty(), 0)
            elevation = xp(ctx, 6).toFloat()
        }
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(xp(ctx, 14), xp(ctx, 8), xp(ctx, 14), xp(ctx, 6))
            setBackgroundColor(0x66000000.toInt())
        }
        body.addView(mono(ctx, "ROOM TAKEOVER", vt, 9f))
        val nameLine = TextView(ctx).apply {
            textSize = 14f; setTypeface(null, android.graphics.Typeface.BOLD); setTextColor(0xFFFFFFFF.toInt())
            text = "@${t.optString("name")} owns the Lounge"
        }
        body.addView(nameLine)
        val barFill = View(ctx).apply { background = roundBg(vt, xp(ctx, 2).toFloat()) }
        val barTrack = FrameLayout(ctx).apply {
            background = roundBg(0x33FFFFFF, xp(ctx, 2).toFloat())
            addView(barFill, FrameLayout.LayoutParams(0, xp(ctx, 3)))
        }
        body.addView(barTrack, LinearLayout.LayoutParams(-1, xp(ctx, 3)).apply { topMargin = xp(ctx, 6) })
        box.addView(body, FrameLayout.LayoutParams(-1, -2))
        host.addView(box, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        strip = box

        // Floored at 1 so the bar width division never divides by zero. With a 300px track, 150s
        // left and a total of 600, the fill is 75px.
        val total = maxOf(1, t.optInt("total", 600))
        val ticker = object : Runnable {
            override fun run() {
                val s = left()
                // The ticker ends by not reposting itself. Clearing cur makes left() return 0
                // until the next refresh or purchase.
                if (s <= 0 || !host.isAttachedToWindow) {
                    strip?.let { host.removeView(it) }; strip = null; cur = null; return
                }
                nameLine.text = "@${t.optString("name")} owns the Lounge - ${clockOf(s)}"
                val w = barTrack.width
                // The track has width 0 until it is laid out, so the fill keeps its current width
                // until then.
                if (w > 0) {
                    barFill.layoutParams = (barFill.layoutParams as FrameLayout.LayoutParams)
                        .apply { width = (w * s / total.toFloat()).toInt() }
                }
                barFill.requestLayout()
                ui.postDelayed(this, 1000)
            }
        }
        tick = ticker
        ui.post(ticker)
    }

    /**
     * Only halts the clock; the strip stays attached until the next render.
     */
    fun stop() { tick?.let { ui.removeCallbacks(it) }; tick = null }

    /** Whether the takeover strip is currently attached to host. */
    fun showing(host: FrameLayout) = strip?.parent === host

    /** Buy flow: explain, show the cost, then POST; on failure the
     *  server's error is shown. */
    fun ask(a: Activity, host: FrameLayout) {
        val ctx = a
        val vt = jalrozaAccent(ctx)
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(xp(ctx, 18), xp(ctx, 16), xp(ctx, 18), xp(ctx, 18))
            background = roundBg(0xFF1A120C.toInt(), xp(ctx, 18).toFloat(),
                ColorUtils.setAlphaComponent(vt, 140), xp(ctx, 1))
        }
        body.addView(mono(ctx, "ROOM TAKEOVER", vt))
        body.addView(TextView(ctx).apply {
            text = "Paint the whole Lounge with your Legendary banner for 10 minutes."
            textSize = 15f; setTextColor(0xFFF4EAD8.toInt())
            setPadding(0, xp(ctx, 6), 0, xp(ctx, 12))
        })
        // The dialog is built before the button so the click handler can dismiss it.
        val dialog = sheetDialog(ctx, body)
        body.addView(button(ctx, "Take over - $cost credits", 0xFFD81F2A.toInt(), 0xFFFFFFFF.toInt()) {
            MainScope().launch {
                val r = withContext(Dispatchers.IO) { JalrozaApi.post("/chat/takeover", emptyMap()) }
                val e = errOf(r)
                if (e == null && r != null) {
                    // Set the anchor together with cur so left() counts from this response.
                    cur = r.optJSONObject("takeover"); syncedAt = System.currentTimeMillis()
                    dialog.dismiss(); render(host)
                } else Toast.makeText(ctx, e ?: "Failed", Toast.LENGTH_LONG).show()
            }
        }, LinearLayout.LayoutParams(-1, -2))
        dialog.show()
    }
}
