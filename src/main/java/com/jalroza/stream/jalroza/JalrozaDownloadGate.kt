/*
 * Gates downloads behind a server pass check, showing a pay, top-up or Premium sheet before a
 * caller's proceed callback runs. run and batch post a dry request to "/downloads/pass" to learn
 * cost and balance, then either proceed, open a five-minute free window, or show a sheet. pay
 * sends the real request and records the item. passed is the check at download time: it lets
 * through data with no content id, anything during the free window, or a one-shot entry left in
 * approved. The shared busy and dialogOpen flags drop new requests while a check or a sheet is
 * pending.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.jalroza.stream.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object JalrozaDownloadGate {


    /**
     * The main dispatcher keeps toasts and dialogs on the UI thread, and SupervisorJob stops one
     * failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * One-shot approvals keyed by the raw data string; passed removes the entry, so each approval
     * admits a single download.
     */
    private val approved: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * Updated from every successful dry check in run; batch does not touch it.
     */
    @Volatile var knownCost: Int = 0
    @Volatile private var busy = false
    @Volatile private var dialogOpen = false
    // Until this time downloads pass without asking the server again
    @Volatile private var freeUntil = 0L

    /**
     * Unlike approved, entries here are never removed, so isPaid stays true for the rest of the
     * process.
     */
    private val paid: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    fun isPaid(d: String): Boolean = paid.contains(d)

    /**
     * Reads "c" as the content id and "e" as the episode id, defaulting to 0. For example
     * {"c":"12","e":"3"} gives (12, 3) and {"c":"12"} gives (12, 0). A missing or non-numeric "c",
     * or data that is not JSON, gives null, which callers treat as ungated.
     */
    private fun ids(data: String): Pair<Long, Long>? {
        return try {
            val o = JSONObject(data)
            val c = o.optString("c").toLongOrNull() ?: return null
            val e = o.optString("e").toLongOrNull() ?: 0L
            c to e
        } catch (_: Exception) { null }
    }

    fun passed(data: String): Boolean {
        if (ids(data) == null) return true
        if (System.currentTimeMillis() < freeUntil) return true
        return approved.remove(data)
    }

    // A dry request only asks for the price without paying
    private fun body(id: Pair<Long, Long>, dry: Boolean): Map<String, Any?> {
        // episodeId is sent only when positive, so a missing or zero "e" makes a content-level
        // request.
        val m = mutableMapOf<String, Any?>("contentId" to id.first)
        if (id.second > 0) m["episodeId"] = id.second
        if (dry) m["dry"] = true
        return m
    }

    private fun toast(c: Context, s: String) =
        Toast.makeText(c, s, Toast.LENGTH_LONG).show()

    /**
     * Returns true when it has shown a toast, telling the caller to stop. The cases are tried in
     * order: no response, an "Unauthenticated." message, then ok false or absent, using the server
     * message or a fallback when blank.
     */
    private fun failure(c: Context, r: JSONObject?): Boolean {
        when {
            r == null -> toast(c, "Couldn't reach Jalroza. Try again.")
            r.optString("message") == "Unauthenticated." ->
                toast(c, "Log in again to download.")
            !r.optBoolean("ok", false) -> toast(c, r.optString("message", "").ifBlank {
                "Downloads are unavailable right now."
            })
            else -> return false
        }
        return true
    }

    fun run(act: Activity?, data: String, proceed: () -> Unit) {
        val fa = act as? FragmentActivity
        val id = ids(data)
        // Without a FragmentActivity no sheet can be shown, and unparseable data is ungated,
        // matching passed.
        if (fa == null || id == null) { proceed(); return }
        // Repeated taps while a check runs or a sheet is open are silently dropped.
        if (busy || dialogOpen) return
        busy = true
        scope.launch {
            try {
                val r = JalrozaApi.post("/downloads/pass", body(id, true))
                if (failure(fa, r)) return@launch
                // r cannot be null once failure returned false; the elvis only satisfies the
                // compiler.
                val cost = r?.optInt("cost", 0) ?: return@launch
                knownCost = cost
                val balance = r.optInt("balance", 0)

                // Already bought: queue an approval so passed admits the download that proceed
                // starts.
                if (r.optBoolean("already", false)) {
                    approved.add(data); paid.add(data); proceed(); return@launch
                }
                when {

                    cost <= 0 -> {
                        // Opens a 300000 ms window in which passed and batch skip the server.
                        freeUntil = System.currentTimeMillis() + 5 * 60 * 1000
                        proceed()
                    }

                    // The sheet returns at once; pay runs only if the positive button is tapped,
                    // after busy is already false, and dialogOpen blocks re-entry meanwhile.
                    balance >= cost -> sheet(
                        fa, "Download this for $cost credits",
                        "Pay once and download it as often as you need. " +
                            "Premium members download free.",
                        balance, bad = false,
                        negative = "Cancel", positive = "Pay $cost credits"
                    ) { pay(fa, id, data, cost, proceed) }

                    else -> short(fa, cost, balance)
                }
            } finally {
                // Cleared on every exit path, including the early returns and exceptions.
                busy = false
            }
        }
    }

    private fun pay(fa: FragmentActivity, id: Pair<Long, Long>, data: String,
                    cost: Int, proceed: () -> Unit) {
        // Unlike run, pay does not set busy.
        scope.launch {
            val r = JalrozaApi.post("/downloads/pass", body(id, false))
            // Checked before failure so this case gets the top-up sheet rather than failure's
            // toast.
            if (r != null && r.optString("error") == "insufficient_credits") {

                // Falls back to the cost from the dry check if the response lacks one.
                short(fa, r.optInt("cost", cost), r.optInt("balance", 0)); return@launch
            }
            if (failure(fa, r)) return@launch
            approved.add(data); paid.add(data); proceed()
        }
    }

    /**
     * bad = true paints the balance red; the positive button opens the shop instead of paying.
     */
    private fun short(fa: FragmentActivity, cost: Int, bal: Int) = sheet(
        fa, "You need $cost credits",
        "Top up, or go Premium and download for free.",
        bal, bad = true, negative = "Cancel", positive = "Get credits"
    ) { openShop(fa) }

    /**
     * Gates a multi-item download using only the first item's data. Any positive cost leads to the
     * Premium sheet, never to a per-item payment, and -1 hides the balance row.
     */
    fun batch(act: Activity?, firstData: String?, proceed: () -> Unit) {
        val fa = act as? FragmentActivity
        val id = firstData?.let { ids(it) }
        // A missing first item or an open free window lets the batch through without a server
        // call.
        if (fa == null || id == null || System.currentTimeMillis() < freeUntil) {
            proceed(); return
        }
        if (busy || dialogOpen) return
        busy = true
        scope.launch {
            try {
                val r = JalrozaApi.post("/downloads/pass", body(id, true))
                if (failure(fa, r)) return@launch
                if ((r?.optInt("cost", 0) ?: 0) <= 0) {
                    freeUntil = System.currentTimeMillis() + 5 * 60 * 1000
                    proceed()
                } else sheet(
                    fa, "Whole seasons are Premium",
                    "Download single episodes for credits, or get Premium to download a whole season at once.",
                    -1, bad = false, negative = "Not now", positive = "See Premium"
                ) { openShop(fa) }
            } finally {
                busy = false
            }
        }
    }

    /**
     * Time the locked-quality sheet was last shown, used to throttle it.
     */
    @Volatile private var lockedShownAt = 0L

    fun lockedQuality(act: android.app.Activity?) {

        // When JalrozaHdAllowance reports capped, its card is shown instead of this sheet.
        if (com.jalroza.stream.jalroza.JalrozaHdAllowance.capped && act != null) {
            com.jalroza.stream.jalroza.JalrozaHdAllowance.showCard(act, true)
            return
        }
        val fa = act as? FragmentActivity ?: return
        scope.launch {
            val now = System.currentTimeMillis()
            // Calls within 2500 ms of the last sheet are dropped; one at 1000 ms after is ignored,
            // one at 3000 ms shows.
            if (dialogOpen || now - lockedShownAt < 2500) return@launch
            lockedShownAt = now
            sheet(
                fa, "This quality is Premium",
                "Your plan plays lower qualities. Premium unlocks the highest quality.",
                -1, bad = false, negative = "Not now", positive = "See Premium"
            ) { openShop(fa) }
        }
    }

    fun openShop(fa: FragmentActivity) {
        // Any exception from showing is swallowed, so the tap then does nothing.
        try { ShopDialog().show(fa.supportFragmentManager, "jalroza_shop") } catch (_: Exception) {}
    }

    /**
     * Resolves a theme attribute with references followed, returning fb when the theme does not
     * define it.
     */
    private fun attr(c: Context, a: Int, fb: Int): Int {
        val v = TypedValue()
        return if (c.theme.resolveAttribute(a, v, true)) v.data else fb
    }

    /**
     * Truncates toward zero, e.g. 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(c: Context, v: Int): Int =
        (v * c.resources.displayMetrics.density).toInt()

    private fun rounded(c: Context, color: Int, r: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(c, r).toFloat()
    }

    private fun txt(c: Context, s: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(c).apply { text = s; textSize = size; setTextColor(color)
            if (bold) setTypeface(null, android.graphics.Typeface.BOLD) }

    private fun sheet(
        fa: FragmentActivity, title: String, message: String, balance: Int,
        bad: Boolean, negative: String, positive: String, onPrimary: () -> Unit,
    ) {
        val ctx: Context = fa
        // Each colour falls back to a fixed dark-theme value when the attribute is missing.
        val bg = attr(ctx, R.attr.primaryGrayBackground, 0xFF1C1C21.toInt())
        val mainText = attr(ctx, R.attr.textColor, 0xFFFFFFFF.toInt())
        val sub = attr(ctx, R.attr.grayTextColor, 0xFFA3A3AB.toInt())
        val box = attr(ctx, R.attr.boxItemBackground, 0xFF26262C.toInt())

        val accent = jalrozaAccent(ctx)
        // Dark label on light accents, white on dark ones
        val accentText =
            if (androidx.core.graphics.ColorUtils.calculateLuminance(accent) > 0.4)
                0xFF1A1305.toInt() else 0xFFFFFFFF.toInt()

        val dialog = android.app.Dialog(ctx)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)

        val card = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 20), dp(ctx, 20), dp(ctx, 20))
            background = rounded(ctx, bg, 16)
        }
        card.addView(txt(ctx, title, 18f, mainText, true))
        card.addView(txt(ctx, message, 14f, sub).apply {
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 14))
        })

        // A negative balance hides the balance row
        if (balance >= 0) {
            val row = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10))
                background = rounded(ctx, box, 8)
            }
            // Zero width with weight 1 lets the label fill the row and pushes the amount to the
            // right edge.
            row.addView(txt(ctx, "Your balance", 14f, sub),
                android.widget.LinearLayout.LayoutParams(0,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(txt(ctx, "$balance credits", 14f,
                if (bad) 0xFFE5534B.toInt() else mainText, true))
            card.addView(row, android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(ctx, 16)
            })
        }

        fun btn(label: String, fill: Int, labelColor: Int, act: () -> Unit) =
            txt(ctx, label, 14f, labelColor, true).apply {
                gravity = android.view.Gravity.CENTER
                setPadding(0, dp(ctx, 12), 0, dp(ctx, 12))
                background = rounded(ctx, fill, 12)
                // The dialog is dismissed before the action, so an opened shop does not stack
                // above the sheet.
                setOnClickListener { dialog.dismiss(); act() }
            }

        card.addView(android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            // The negative button only dismisses.
            addView(btn(negative, box, mainText) { },
                android.widget.LinearLayout.LayoutParams(0,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    rightMargin = dp(ctx, 5)
                })
            addView(btn(positive, accent, accentText, onPrimary),
                android.widget.LinearLayout.LayoutParams(0,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(ctx, 5)
                })
        }, android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT))

        dialog.setContentView(card)
        dialog.window?.setBackgroundDrawable(
            android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Dismissal, by button or back press, clears dialogOpen and unblocks run, batch and
        // lockedQuality.
        dialog.setOnDismissListener { dialogOpen = false }
        dialogOpen = true
        try {
            dialog.show()
            dialog.tvReady()

            // Screen width minus 32 dp, capped at 360 dp; at 1080 px and density 3 this is
            // min(984, 1080) = 984 px.
            val width = minOf(
                ctx.resources.displayMetrics.widthPixels - dp(ctx, 32), dp(ctx, 360))
            dialog.window?.setLayout(width,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        } catch (_: Exception) {
            // If showing fails, the flag is reset so later gates are not blocked forever.
            dialogOpen = false
        }
    }
}
