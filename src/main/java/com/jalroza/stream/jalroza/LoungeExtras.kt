/*
 * Shared lounge helpers: dp conversion, rounded backgrounds, reading error text from API
 * responses, countdown formatting, monospace labels, pill buttons and a bottom-anchored dialog.
 */
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import kotlin.math.max

import org.json.JSONObject

private const val XW = ViewGroup.LayoutParams.WRAP_CONTENT
private const val XM = ViewGroup.LayoutParams.MATCH_PARENT
private const val DIM = 0xFFA89A86.toInt()       // secondary text
private const val EMBER = 0xFFD81F2A.toInt()     // the one warm-red accent

internal fun xp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

/**
 * Unlike pill, a positive width alone draws the stroke, even when the stroke color is 0.
 */
internal fun roundBg(color: Int, r: Float, stroke: Int = 0, sw: Int = 0) =
    GradientDrawable().apply { setColor(color); cornerRadius = r; if (sw > 0) setStroke(sw, stroke) }

/** Read a clean message out of a Jalroza response. */
internal fun errOf(j: JSONObject?): String? {
    // Checks run in a fixed order. A null response gives "No connection". A non-blank
    // error.message wins next. Otherwise any object carrying "version" counts as success and
    // returns null. Failing those, the top-level message is used, or "Failed" when it is blank or
    // null. Example: {"message":null} yields "Failed".
    if (j == null) return "No connection"
    (j.optJSONObject("error")?.optString("message"))?.takeIf { it.isNotBlank() }?.let { return it }
    if (j.has("version")) return null
    val msg = if (j.isNull("message")) "" else j.optString("message")
    return msg.ifBlank { "Failed" }
}

/** "23h 59m" / "2d 4h" / "0:42" from seconds. */
internal fun clockOf(sec: Int): String {
    // Negative input is clamped to 0. Examples: 86399 gives "23h 59m", 187200 is 52h and gives "2d
    // 4h", and 42 gives "0:42".
    val s = max(0, sec); val h = s / 3600; val m = (s % 3600) / 60
    return when { h >= 24 -> "${h / 24}d ${h % 24}h"; h > 0 -> "${h}h ${m}m"
        else -> "$m:${(s % 60).toString().padStart(2, '0')}" }
}

internal fun mono(c: Context, t: String, color: Int, size: Float = 9.5f) = TextView(c).apply {
    text = t; textSize = size; letterSpacing = 0.2f; typeface = Typeface.MONOSPACE; setTextColor(color) }

internal fun button(c: Context, t: String, fill: Int, fg: Int, onTap: () -> Unit) = TextView(c).apply {
    text = t; textSize = 13f; gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD); setTextColor(fg)
    setPadding(xp(c, 16), xp(c, 9), xp(c, 16), xp(c, 9)); background = roundBg(fill, xp(c, 18).toFloat())
    setOnClickListener { onTap() }
}

/** Bottom-anchored dialog hosting [body]. */
internal fun sheetDialog(c: Context, body: View): Dialog {
    // The title feature must be requested before setContentView. Body gets 10dp side and bottom
    // padding inside a full-width frame.
    val d = Dialog(c)
    d.requestWindowFeature(Window.FEATURE_NO_TITLE)
    d.setContentView(FrameLayout(c).apply {
        setPadding(xp(c, 10), 0, xp(c, 10), xp(c, 10)); addView(body, FrameLayout.LayoutParams(XM, XW))
    })
    // The transparent window background lets the body's own background show. The window is full
    // width, wraps its height and is pinned to the bottom.
    d.window?.apply { setBackgroundDrawableResource(android.R.color.transparent); setLayout(XM, XW); setGravity(Gravity.BOTTOM) }
    return d
}

/** The extension forms the lounge and inbox files call: theme accent and dp to px. */
fun Context.jalrozaAccent() = jalrozaAccent(this)
/**
 * Forwards to the top-level px in LoungeCosmetics, which truncates the same way xp does.
 */
internal fun Context.px(v: Int) = px(this, v)
