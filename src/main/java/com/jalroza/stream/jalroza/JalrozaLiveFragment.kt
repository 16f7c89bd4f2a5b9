package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import androidx.core.content.res.ResourcesCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─── Shared live-screen helpers ──

internal fun liveDp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

@Suppress("DEPRECATION")
internal fun liveColor(ctx: Context, attr: Int): Int {
    val tv = TypedValue(); ctx.theme.resolveAttribute(attr, tv, true); return tv.data
}

/**
 * Any loading failure yields null rather than throwing.
 */
internal fun liveFont(ctx: Context, res: Int): Typeface? = try { ResourcesCompat.getFont(ctx, res) } catch (e: Exception) { null }

internal val LIVE_PANEL = -0xe8e3d8
internal val LIVE_RED = -0xc4b2
internal val LIVE_RED_LINE = -0xa5dcd0
internal val LIVE_AMBER = -0x4fe0
internal val LIVE_ON_ACCENT = -0xf8dee4

/** ISO8601 with offset → epoch ms, or null. */
internal fun liveEpoch(iso: String?): Long? {
    if (iso == null) return null
    return try {
        // SimpleDateFormat's Z pattern parses offsets like +0100 but not +01:00, so the colon in a
        // trailing offset is removed first.
        val norm = iso.replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(norm)?.time
    } catch (e: Exception) { null }
}

/** Wall-clock time, e.g. "Sun 16 Jun, 20:15". */
internal fun liveWhen(iso: String?): String {
    val e = liveEpoch(iso) ?: return ""
    return SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(Date(e))
}

/** Elapsed until now, e.g. "Live 1h 12m". */
internal fun liveElapsed(iso: String?): String {
    val e = liveEpoch(iso) ?: return ""
    // Integer division truncates, so 119,999 ms counts as 1 minute, and a start time in the future
    // gives a negative value that reads "just started".
    val m = (System.currentTimeMillis() - e) / 60000
    return when {
        m < 1    -> "just started"
        m < 60   -> "Live ${m}m"
        m < 1440 -> "Live ${m / 60}h ${m % 60}m"
        else     -> "Live"
    }
}

/** Time-to-start, e.g. "in 1h 12m", "starting" when already started, or "" when unparseable. */
internal fun liveCountdown(iso: String?): String {
    val e = liveEpoch(iso) ?: return ""
    // A start less than a minute away truncates to 0 and shows "starting".
    val m = (e - System.currentTimeMillis()) / 60000
    return when {
        m <= 0   -> "starting"
        m < 60   -> "in ${m}m"
        m < 1440 -> "in ${m / 60}h ${m % 60}m"
        else     -> liveWhen(iso)
    }
}
