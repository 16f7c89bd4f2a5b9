/*
 * Tracks a daily HD viewing allowance reported by a server and shows the viewer where they stand.
 * Bootstrap and keepalive responses both go through read(), which updates the capped flag, the
 * limit in minutes and the bonus count held in this singleton. On each call, onBeat picks at most
 * one notice: a dialog card when HD is already capped on the first beat, or a pill when 15 minutes
 * or less remain. Each notice is limited to once per Asia/Karachi calendar day and is posted to
 * the main thread against the activity last passed to bind(). From the card, the viewer can start
 * a rewarded ad; a granted reply re-reads the allowance and may call the reload hook.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.jalroza.stream.R
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object JalrozaHdAllowance {
    // Daily HD allowance: tracks the server-reported state and tells the viewer
    // where they stand with a low-minutes pill and a card once HD is used up.

    // Reload hook that restarts what's playing; invoked after an HD bonus is granted.
    @Volatile
    var reload: (() -> Unit)? = null

    /**
     * Set only by read(). It is volatile so that callers on other threads see the value read()
     * last wrote. While it is false, lockTag returns " - Premium" for every quality.
     */
    @Volatile
    var capped = false
        private set
    /**
     * Kept at 1 or more. The server's default of 7200 seconds gives 120, which amount() renders as
     * "2 hours".
     */
    private var limitMin = 120
    /**
     * Any value above zero adds the ad offer to the card.
     */
    private var bonusLeft = 0
    private val main = Handler(Looper.getMainLooper())
    /**
     * Held weakly so a finished activity can be collected; a posted notice does nothing once the
     * reference is cleared.
     */
    private var actRef: WeakReference<Activity>? = null

    fun bind(act: Activity?) {
        // A null activity leaves the previous binding in place rather than clearing it.
        if (act != null) actRef = WeakReference(act)
    }

    // --- PKT (Asia/Karachi) -----------------------------------------------------

    private fun pkt(): TimeZone = TimeZone.getTimeZone("Asia/Karachi")

    /**
     * Date key in PKT for the once-per-day gates. Locale.US keeps the digits ASCII whatever the
     * device locale is.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = pkt() }.format(System.currentTimeMillis())

    fun resetLabel(): String {
        // Next PKT midnight, formatted in the device's default time zone.
        val c = Calendar.getInstance(pkt())
        // A day is added before the time fields are zeroed, so the result is the coming midnight:
        // 23:30 PKT on the 5th becomes 00:00 PKT on the 6th, then formatted in local time.
        c.add(Calendar.DAY_OF_YEAR, 1)
        c[Calendar.HOUR_OF_DAY] = 0
        c[Calendar.MINUTE] = 0
        c[Calendar.SECOND] = 0
        c[Calendar.MILLISECOND] = 0
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(c.time)
    }

    // "2 hours" / "1 hour" / "30 minutes".
    private fun amount(): String = when (limitMin) {
        60 -> "1 hour"
        else -> {
            // 90 gives "90 minutes" and 180 gives "3 hours"; 60 is matched above so it reads as
            // singular.
            if (limitMin % 60 == 0) "${limitMin / 60} hours" else "$limitMin minutes"
        }
    }

    /** Suffix for a locked QUALITY label; names when it clears back up. */
    fun lockTag(q: Int): String =
        if (capped && q in 1..720) " - Back at ${resetLabel()}" else " - Premium"

    /**
     * Returns true only when the block exists and is enabled. Otherwise it clears capped and
     * leaves the limit and bonus count as they were.
     */
    private fun read(a: org.json.JSONObject?): Boolean {
        if (a == null || !a.optBoolean("enabled", false)) {
            capped = false
            return false
        }
        capped = a.optBoolean("capped", false)
        // Integer division truncates, so 7230 seconds becomes 120 minutes and anything under 60
        // seconds is raised to 1.
        limitMin = (a.optInt("limitSeconds", 7200) / 60).coerceAtLeast(1)
        bonusLeft = a.optInt("bonusLeft", 0)
        return true
    }

    // --- API --------------------------------------------------------------------

    // Bootstrap response: playback.vodAllowance.
    fun onBootstrap(res: org.json.JSONObject?) {
        // Accepts the playback object either at the top level or nested under data.
        val pb = res?.optJSONObject("playback")
            ?: res?.optJSONObject("data")?.optJSONObject("playback")
        read(pb?.optJSONObject("vodAllowance"))
    }

    // Keepalive allowance{} - drives the low-minutes pill and the used-up card.
    fun onBeat(res: org.json.JSONObject?, first: Boolean) {
        val a = res?.optJSONObject("allowance")
            ?: res?.optJSONObject("data")?.optJSONObject("allowance")
        // read() runs first so capped and bonusLeft reflect this beat before a notice is chosen. A
        // missing or disabled block ends the call here.
        if (!read(a) || a == null) return
        val remaining = a.optInt("remainingSeconds", 0)
        val day = today()
        when {
            // Already capped on the first beat of a watch: show the card once a day.
            capped && first -> {
                // cardDay changes only here, so another capped first beat on the same PKT day
                // shows nothing.
                if (cardDay != day) {
                    cardDay = day
                    // Posted to the main looper so the view work runs there whichever thread
                    // delivered the beat.
                    main.post { actRef?.get()?.let { showCard(it, false) } }
                }
            }
            // Running low: once a day, soft pill with minutes left (rounded up).
            !capped && remaining in 1..900 -> if (pillDay != day) {
                pillDay = day
                // Rounds up to whole minutes: 61 seconds shows 2 and 900 shows 15.
                val min = (remaining + 59) / 60
                main.post { actRef?.get()?.let { showPill(it, min) } }
            }
        }
    }

    /**
     * Day keys of the last pill and card. They live in memory only, so a new process can show each
     * notice again the same day.
     */
    private var pillDay = ""
    private var cardDay = ""

    // --- Present ----------------------------------------------------------------

    /** Rounded fill via plain GradientDrawable, with an optional 1dp stroke. */
    private fun shape(c: Context, fill: Int, radiusDp: Int, strokeColor: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(c, radiusDp).toFloat()
            // A stroke colour of 0 means no border.
            if (strokeColor != 0) setStroke(dp(c, 1), strokeColor)
        }

    // Rewarded ad -> ask the server for the HD bonus -> toast the result and,
    // if granted and a reload hook is set, reload playback.
    private fun watchAd(act: Activity) {
        JalrozaAds.showRewarded(act) { watched ->
            if (!watched) return@showRewarded
            // The request runs on the IO dispatcher in a new scope that is not tied to the
            // activity's lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                // Any exception, or a reply that is not a JSON object, counts as a failure.
                val r = try {
                    JalrozaApi.post("/playback/hd-bonus", emptyMap()) as? org.json.JSONObject
                } catch (e: Exception) { null }
                val ok = r?.optBoolean("ok", false) == true
                // A granted reply updates the allowance state, which can clear capped before
                // playback reloads.
                if (ok) read(r?.optJSONObject("allowance"))
                main.post {
                    // Read once into a local so the toast text and the reload decision use the
                    // same hook.
                    val reload = reload
                    Toast.makeText(
                        act,
                        when {
                            !ok -> "Could not add HD time right now."
                            reload != null -> "+30 min of HD added. Switching to HD..."
                            else -> "+30 min of HD added. Start the title again to watch in HD."
                        },
                        Toast.LENGTH_LONG,
                    ).show()
                    if (ok && reload != null) {
                        // Exceptions from the hook are swallowed so they don't propagate out of
                        // the posted main-thread task.
                        try { reload() } catch (e: Exception) {}
                    }
                }
            }
        }
    }

    private fun attr(c: Context, res: Int, fb: Int): Int {
        val tv = TypedValue()
        // Falls back to fb when the theme lacks the attribute. tv.data is used as is, so the
        // attribute must resolve to a colour value.
        return if (c.theme.resolveAttribute(res, tv, true)) tv.data else fb
    }

    // The low-minutes pill - small, top-end corner, removed after 5 seconds.
    fun showPill(act: Activity, minutes: Int) {
        try {
            if (act.isFinishing) return
            // The pill is overlaid on the activity's content frame, which is why it uses
            // FrameLayout params with top-end gravity.
            val root = act.findViewById<ViewGroup>(android.R.id.content) ?: return
            val tv = TextView(act).apply {
                text = "HD left today: $minutes min"
                setTextColor(Color.WHITE)
                textSize = 13f
                setPadding(dp(act, 14), dp(act, 8), dp(act, 14), dp(act, 8))
                // A 999dp radius is larger than half the pill's height, so both ends are fully
                // rounded.
                background = shape(act, Color.argb(205, 18, 22, 30), 999, Color.argb(40, 255, 255, 255))
                elevation = dp(act, 6).toFloat()
            }
            root.addView(tv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP or android.view.Gravity.END,
            ).apply {
                topMargin = dp(act, 16); marginEnd = dp(act, 16)
            })
            // The pill is removed after 5000 ms, and the removal ignores errors if the view or
            // activity is already gone.
            main.postDelayed({ try { root.removeView(tv) } catch (e: Exception) {} }, 5000)
        } catch (_: Exception) {}
    }

    // The used-up card - a dialog with a dismiss button and a Premium button,
    // plus an ad offer while bonus slots remain.
    fun showCard(act: Activity, fromTap: Boolean) {
        try {
            if (act.isFinishing) return
            // The theme's colorPrimary, or a fixed blue if it does not resolve.
            val accent = attr(act, R.attr.colorPrimary, Color.rgb(0x5B, 0x8C, 0xFF))
            val dlg = Dialog(act)
            dlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
            val box = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(act, 20), dp(act, 18), dp(act, 20), dp(act, 18))
                background = shape(act, Color.argb(240, 18, 22, 30), 16, Color.argb(40, 255, 255, 255))
            }
            val titleTv = TextView(act).apply {
                text = "Today's HD is used up"
                setTextColor(Color.WHITE); textSize = 17f
                typeface = Typeface.DEFAULT_BOLD
            }
            box.addView(titleTv)
            val blurb = TextView(act).apply {
                text = "Playing in 480p. Your ${amount()} of HD come back at ${resetLabel()}."
                setTextColor(Color.argb(200, 255, 255, 255)); textSize = 13f
                setPadding(0, dp(act, 6), 0, dp(act, 14))
            }
            box.addView(blurb)
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val soft = TextView(act).apply {
                // A card opened by a tap offers "Not now"; one raised by a beat offers "Continue
                // in 480p".
                text = if (fromTap) "Not now" else "Continue in 480p"
                setTextColor(Color.WHITE)
                background = shape(act, Color.TRANSPARENT, 999, Color.argb(90, 255, 255, 255))
            }
            val cta = TextView(act).apply {
                text = "Go Premium"
                setTextColor(Color.WHITE)
                background = shape(act, accent, 999)
            }
            listOf(soft, cta).forEach {
                it.gravity = android.view.Gravity.CENTER; it.textSize = 13f
                it.typeface = Typeface.DEFAULT_BOLD
                it.setPadding(dp(act, 12), dp(act, 10), dp(act, 12), dp(act, 10))
                it.isFocusable = true; it.isClickable = true
            }
            soft.setOnClickListener { dlg.dismiss() }
            cta.setOnClickListener {
                // The shop opens only when the activity is a FragmentActivity; otherwise the tap
                // just closes the card.
                dlg.dismiss()
                (act as? FragmentActivity)?.let { JalrozaDownloadGate.openShop(it) }
            }
            row.addView(soft, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = dp(act, 8) })
            row.addView(cta, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Watch an ad -> restore HD. Shown only while bonus slots remain.
            if (bonusLeft > 0) {
                // Added to the box before the button row, so the offer sits above the buttons.
                box.addView(TextView(act).apply {
                    text = "Watch an ad for +30 min HD"
                    setTextColor(accent); gravity = android.view.Gravity.CENTER
                    textSize = 13f; typeface = Typeface.DEFAULT_BOLD
                    setPadding(dp(act, 12), dp(act, 10), dp(act, 12), dp(act, 10))
                    background = shape(act, Color.TRANSPARENT, 999, accent)
                    isFocusable = true; isClickable = true
                    setOnClickListener { dlg.dismiss(); watchAd(act) }
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(act, 8) })
            }
            box.addView(row)
            dlg.setContentView(box)
            // A transparent window background lets the rounded box shape show instead of the
            // default dialog frame.
            dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dlg.show()
            tvHook(dlg)
            // The size is set after show(): 85% of the screen width, capped at 420dp. For example,
            // 1080 px at density 3 gives 918, which is under the 1260 cap, so the card is 918 px
            // wide.
            dlg.window?.setLayout(
                (act.resources.displayMetrics.widthPixels * 0.85).toInt()
                    .coerceAtMost(dp(act, 420)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            cta.requestFocus()
            // With cancelable off, Back and outside taps don't close the card; only its buttons
            // dismiss it.
            dlg.setCancelable(false)
        } catch (_: Exception) {}
    }

    /**
     * Truncates toward zero, so 1dp at density 0.75 becomes 0 px.
     */
    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()
}
