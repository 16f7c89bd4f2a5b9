/*
 * Renders the Lounge styling screen: a preview of the user's ring, banner, name and bubble, a
 * credits row, four category tabs, and a grid of pieces for the active tab. load fetches /style
 * and /credits once, stores the style reply in data, and calls render, which rebuilds everything
 * in holder from data, tab and the per-tab pending picks. Tapping a tile only records a pick and
 * re-renders. The action button sends it to onTap, which equips, refuses, or confirms a purchase.
 * Posts go through call, which replaces data with the reply, clears all picks, re-renders and may
 * chain a follow-up, as buy does with equip.
 */
package com.jalroza.stream.jalroza

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lounge styling store. Shows a live preview of how you appear in the Lounge
 * (ringed avatar + banner + bubble), plus the four style sections; unlocked items
 * equip on tap, locked ones with a price offer a confirm-to-buy that spends
 * credits, then equips.
 */
class CustomizeDialog : DialogFragment() {

    /**
     * Main-thread scope for loads and posts. SupervisorJob keeps one failing launch from
     * cancelling the others. onCreateView replaces it because onDestroyView cancels it, and a
     * cancelled scope starts no new coroutines.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val bg = 0xFF0D0D0F.toInt()
    private val card = 0xFF1C1C21.toInt()
    private var accent = 0xFFF2B33D.toInt()   // replaced by the user's chosen theme in onCreateView
    private val muted = 0xFFA3A3AB.toInt()

    /**
     * Last style reply, holding catalog and equipped. render reads only from this, and each
     * successful post replaces it.
     */
    private var data: JSONObject? = null
    /**
     * Active category key. It also picks the selection slot, the catalog array and the equip slot
     * used.
     */
    private var tab = "ring"
    /**
     * Pending picks per category. The preview shows these instead of the equipped piece until a
     * successful post clears them.
     */
    private var selRing: JSONObject? = null
    private var selBg: JSONObject? = null
    private var selCard: JSONObject? = null
    private var selName: JSONObject? = null
    private lateinit var holder: LinearLayout
    /**
     * Set while a post is in flight so onTap ignores further taps.
     */
    private var busy = false
    private var balance = -1   // credit balance; -1 = unknown

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(3) = 8.25 → 8.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Any key other than ring, background or name falls to the card slot, so the four tab keys map
     * one-to-one.
     */
    private fun sel(k: String) = when (k) { "ring" -> selRing; "background" -> selBg; "name" -> selName; else -> selCard }
    private fun setSel(k: String, o: JSONObject?) { when (k) { "ring" -> selRing = o; "background" -> selBg = o; "name" -> selName = o; else -> selCard = o } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        accent = jalrozaAccent(ctx)
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg) }
        // Pads the top and bottom by the system bars so the header and list clear the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
            val t = ins.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(0, t.top, 0, t.bottom); ins
        }
        val top = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(8)) }
        top.addView(text(ctx, "Customize", 20f, 0xFFFFFFFF.toInt()).apply { setTypeface(null, Typeface.BOLD) }, LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(text(ctx, "Close", 14f, 0xFFFFFFFF.toInt()).apply {
            setPadding(dp(12), dp(6), dp(12), dp(6)); background = round(card, 14)
            setOnClickListener { dismiss() }
        })
        root.addView(top, LinearLayout.LayoutParams(-1, -2))
        val scroll = ScrollView(ctx)
        // Everything below the header lives in holder. render clears and refills it on every
        // change.
        holder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(24)) }
        scroll.addView(holder)
        // Height 0 with weight 1 lets the scroll area fill the space left under the header.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        holder.addView(text(ctx, "Loading...", 14f, muted))
        load()
        return root
    }

    override fun onDestroyView() { scope.cancel(); super.onDestroyView() }

    private fun text(c: Context, s: String, size: Float, color: Int) =
        TextView(c).apply { text = s; textSize = size; setTextColor(color) }

    /**
     * Rounded fill with an optional 2dp border; a stroke of 0 means no border.
     */
    private fun round(color: Int, r: Int, stroke: Int = 0) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(r).toFloat(); if (stroke != 0) setStroke(dp(2), stroke)
    }

    /**
     * Skipped once the fragment is detached, since requireContext would throw then.
     */
    private fun toast(m: String) { if (isAdded) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show() }

    /** Toast-safe message for a style/credits reply, or null if it's a success.
     *  Handles both the {error:{message}} shape and a bare {message} shape;
     *  empty/blank messages fall back to a plain "Failed". */
    private fun errText(obj: JSONObject): String? {
        // The error shape is checked first, so {"error":{"message":"Not enough credits"}} yields
        // that text even when a version key is present.
        val e = obj.optJSONObject("error")?.optString("message")
        if (!e.isNullOrBlank()) return e
        // A reply with no version and no message is reported as "Failed", so any post counts as
        // success only when its reply carries version.
        if (obj.has("version")) return null  // /style carries a version → success
        // isNull guards a JSON null, which optString would turn into the text "null".
        val m = if (obj.isNull("message")) "" else obj.optString("message")
        return if (m.isNotBlank()) m else "Failed"
    }

    private fun load() {
        scope.launch {
            // The two GETs run one after the other on the IO dispatcher; a failed credits call
            // never stops the catalog from showing.
            val d = withContext(Dispatchers.IO) { JalrozaApi.get("/style") }
            // Balance from the credits endpoint (best-effort; -1 hides the wallet).
            val cr = withContext(Dispatchers.IO) { JalrozaApi.get("/credits") }
            // The fragment may have been removed while waiting, and building views then would
            // fail.
            if (!isAdded || view == null) return@launch
            when {
                d == null -> toast("No connection")
                errText(d) != null -> toast(errText(d)!!)
                else -> {
                    data = d
                    // The credits reply may or may not wrap its fields in data. For example,
                    // {"data":{"credits":{"balance":40}}} resolves to 40 through the third branch.
                    val c = cr?.optJSONObject("data") ?: cr
                    val b = when {
                        c == null -> -1
                        c.has("balance") -> c.optInt("balance", -1)
                        c.optJSONObject("credits") != null -> c.optJSONObject("credits")!!.optInt("balance", -1)
                        c.has("credits") -> c.optInt("credits", -1)
                        else -> -1
                    }
                    // A missing or unparseable balance leaves the old value, which is -1 on first
                    // load, and that hides the wallet row.
                    if (b >= 0) balance = b
                    render()
                }
            }
        }
    }

    /** The catalog array for a category: the plural key, else the first key
     *  that starts with the category name. */
    private fun arr(cat: JSONObject, kind: String): JSONArray? {
        // For kind "ring" it first tries "rings". Failing that, it takes the first key, in
        // iteration order, that starts with "ring", for example "ring_list".
        cat.optJSONArray(kind + "s")?.let { return it }
        for (k in cat.keys()) if (k.startsWith(kind)) return cat.optJSONArray(k)
        return null
    }

    /**
     * Every tap and reply ends here, so views are never patched in place and the whole screen is
     * rebuilt from state.
     */
    private fun render() {
        val ctx = requireContext()
        holder.removeAllViews()
        val root = data ?: return
        val catalog = root.optJSONObject("catalog")
        val equipped = root.optJSONObject("equipped")
        // A /style reply without these is not the catalog; list the keys that came back.
        if (catalog == null || equipped == null) {
            val keys = root.keys().asSequence().toList().joinToString(",")
            holder.addView(text(ctx, "Unexpected reply: " + keys, 13f, muted)); return
        }

        // A pending pick wins over the equipped piece, so tapping a tile previews it before it is
        // bought or equipped.
        val shownRing = selRing ?: equipped.optJSONObject("ring")
        val shownBg = selBg ?: equipped.optJSONObject("background")
        val shownCard = selCard ?: equipped.optJSONObject("card")
        val shownName = selName ?: equipped.optJSONObject("name")

        // ── live preview of how you appear in the Lounge: ringed avatar +
        //    styled name over your banner, then a chat bubble below.
        val bannerPayload = shownBg?.optJSONObject("payload")?.toString() ?: ""
        val cardPayload = shownCard?.optJSONObject("payload")?.toString() ?: ""
        val namePayload = shownName?.optJSONObject("payload")?.toString() ?: ""
        // The ring's look string drives the ring drawn around the preview avatar.
        val nameLook = shownRing?.optJSONObject("payload")?.optString("look") ?: ""
        val preview = FrameLayout(ctx).apply { background = BannerDrawable.make(bannerPayload, dp(16)) }
        val pWho = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(RingAvatar(ctx).also { it.gravity = Gravity.CENTER; it.textSize = 14f; it.setTypeface(null, Typeface.BOLD); it.setTextColor(0xFFFFFFFF.toInt()); it.text = "Y"; it.setup(0xFF6B5B95.toInt(), nameLook) },
                LinearLayout.LayoutParams(dp(44), dp(44)))
            // The name colour follows the banner's brightness: dark text on a light banner, white
            // otherwise. NameStyle gets the same flag.
            val youText = if (BannerDrawable.light(bannerPayload)) 0xFF1A1305.toInt() else 0xFFFFFFFF.toInt()
            val youName = text(ctx, "You", 15f, youText).apply {
                setTypeface(null, Typeface.BOLD); setPadding(dp(10), 0, 0, 0)
                NameStyle.apply(this, namePayload, BannerDrawable.light(bannerPayload))
            }
            addView(youName)
        }
        preview.addView(pWho, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply { leftMargin = dp(12); bottomMargin = dp(10) })
        holder.addView(preview, LinearLayout.LayoutParams(-1, dp(110)))
        // The bubble text switches to dark when the bubble payload asks for dark text, keeping the
        // sample message readable.
        val bubbleTextOn = if (BubbleDrawable.darkText(cardPayload)) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
        holder.addView(text(ctx, "Anyone up for episode 5 tonight?", 15f, bubbleTextOn).apply {
            setPadding(dp(14), dp(9), dp(14), dp(9))
            background = BubbleDrawable.make(cardPayload, dp(16), accent, false)
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(10) })
        holder.addView(text(ctx, "This is how others see you in the Lounge.", 12f, muted).apply { setPadding(0, dp(6), 0, dp(6)) })

        // ── credits wallet + buy shortcut
        if (balance >= 0) {
            // Shown only once a balance is known. The button opens the shop as a separate dialog.
            holder.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(text(ctx, "Credits: $balance", 14f, 0xFFFFFFFF.toInt()).apply { setTypeface(null, Typeface.BOLD) },
                    LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(ctx, "+ Get credits", 13f,
                    if (ColorUtils.calculateLuminance(accent) > 0.4) 0xFF1A1305.toInt() else 0xFFFFFFFF.toInt()).apply {
                    setTypeface(null, Typeface.BOLD); setPadding(dp(16), dp(8), dp(16), dp(8))
                    background = round(accent, 14)
                    setOnClickListener { ShopDialog().show(parentFragmentManager, "jalroza_shop") }
                })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
            // spacer below the wallet
            holder.addView(text(ctx, "", 1f, 0xFFFFFFFF.toInt()).apply { setTypeface(null, Typeface.BOLD); setPadding(0, 0, 0, dp(6)) })
        }

        // ── tabs
        val tabOn = if (ColorUtils.calculateLuminance(accent) > 0.4) 0xFF1A1305.toInt() else 0xFFFFFFFF.toInt()
        val tabs = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        // Switching tabs keeps the pending picks of the other tabs, so the preview can combine
        // picks from several categories.
        for ((k, lbl) in listOf("ring" to "Rings", "background" to "Banners", "card" to "Bubbles", "name" to "Names")) {
            val active = tab == k
            tabs.addView(text(ctx, lbl, 13f, if (active) tabOn else muted).apply {
                setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dp(9), 0, dp(9))
                background = round(if (active) accent else card, 12)
                setOnClickListener { tab = k; render() }
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(3); rightMargin = dp(3) })
        }
        holder.addView(tabs, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        // Keys of the equipped and the selected piece for this tab.
        val curKey = equipped.optJSONObject(tab)?.optString("key") ?: ""
        // Empty when nothing is picked in this tab, and then no action button is drawn.
        val selKey = sel(tab)?.optString("key") ?: ""

        // ── action for the selected piece
        sel(tab)?.takeIf { selKey != curKey }?.let { sel ->
            val label = sel.optString("label")
            // The button appears only when the pick differs from the equipped key. An unlocked
            // pick offers equip, a priced one offers buy, and any other pick shows its lock reason
            // or "Locked".
            val unlocked = sel.optBoolean("unlocked")
            // The price lives in the payload; a missing payload or price counts as 0, which means
            // it cannot be bought.
            val price = sel.optJSONObject("payload")?.optInt("price") ?: 0
            val lockReason = if (sel.isNull("lockReason")) "" else sel.optString("lockReason")
            val act = when {
                unlocked -> "Equip $label"
                price > 0 -> "Buy $label for $price credits"
                else -> if (lockReason.isBlank()) "Locked" else lockReason
            }
            holder.addView(text(ctx, act, 14f, tabOn).apply {
                setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
                setPadding(0, dp(10), 0, dp(10)); background = round(accent, 14)
                // The values are captured now, so the button acts on the pick as it was when
                // drawn.
                setOnClickListener { onTap(selKey, label, unlocked, price, lockReason) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }

        // ── the tab's grid, three cells per row
        val gridItems = ArrayList<JSONObject>()
        arr(catalog, tab)?.let { a ->
            for (i in 0 until a.length()) {
                val it = a.optJSONObject(i) ?: continue
                // Retired items only show while equipped.
                val p = it.optJSONObject("payload")
                // Retired pieces drop out unless equipped, so a user still sees a retired piece
                // they wear but cannot pick another one.
                if (p != null && p.optBoolean("retired", false)
                    && it.optString("key") != curKey) continue
                gridItems.add(it)
            }
        }
        // A new row starts at col 0, 3, 6 and so on. With 7 items the rows hold 3, 3 and 1 cells,
        // and the padding below adds (3 - 7 % 3) % 3 = 2 empty views so the last cell keeps
        // one-third width.
        var row: LinearLayout? = null
        var col = 0
        for (it in gridItems) {
            if (col % 3 == 0) { row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }; holder.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }) }
            row?.addView(cell(ctx, it, curKey, selKey), LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(4); rightMargin = dp(4) })
            col++
        }
        // pad the last row so cells stay the same width
        if (row != null) { val r = (3 - (gridItems.size % 3)) % 3; for (i in 0 until r) row!!.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(4); rightMargin = dp(4) }) }
    }

    /**
     * Builds one tile. cur and pk are the equipped and picked keys, used for the accent border and
     * the "Equipped" status.
     */
    private fun cell(c: Context, o: JSONObject, cur: String, pk: String): View {
        val key = o.optString("key"); val label = o.optString("label")
        val unlocked = o.optBoolean("unlocked"); val payload = o.optJSONObject("payload")
        val payStr = payload?.toString() ?: ""
        val price = payload?.optInt("price") ?: 0
        val lockReason = if (o.isNull("lockReason")) "" else o.optString("lockReason")
        val isCur = key == cur; val isSel = key == pk
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(6), dp(6), dp(6), dp(8))
            // The border uses the rarity colour unless the tile is equipped or picked, which take
            // the accent instead.
            val rarityColor = LoungeRarity.color(LoungeRarity.of(tab, payStr), accent)
            background = round(card, 12, if (isCur || isSel) accent else rarityColor)
            // Locked tiles are dimmed but stay tappable, so they can still be previewed.
            alpha = if (unlocked) 1f else 0.6f
            val sample = FrameLayout(c)
            // Each tab draws its own sample. The else branch is the bubble tab, matching how sel
            // maps keys.
            when (tab) {
                "ring" -> sample.addView(RingAvatar(c).also { it.gravity = Gravity.CENTER; it.textSize = 14f; it.setTypeface(null, Typeface.BOLD); it.setTextColor(0xFFFFFFFF.toInt()); it.text = "A"; it.setup(0xFF6B5B95.toInt(), payload?.optString("look") ?: "") }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER))
                "name" -> sample.addView(text(c, "Aa", 18f, 0xFFFFFFFF.toInt()).also { NameStyle.apply(it, payStr, false) }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
                "background" -> sample.background = BannerDrawable.make(payStr, dp(8))
                else -> sample.addView(text(c, "Hi", 13f, if (BubbleDrawable.darkText(payStr)) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()).apply {
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                    background = BubbleDrawable.make(payStr, dp(12), accent, false)
                }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            }
            addView(sample, LinearLayout.LayoutParams(-1, dp(52)))
            addView(text(c, label, 12f, 0xFFFFFFFF.toInt()).apply { setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dp(4), 0, 0) }, LinearLayout.LayoutParams(-1, -2))
            val status = when {
                isCur -> "Equipped"
                unlocked -> "Tap to equip"
                // Example: a lock reason "Reach level 5" with price 200 gives "Reach level 5 or
                // 200 credits", and with no reason just "200 credits".
                price > 0 -> "${if (lockReason.isBlank()) "" else "$lockReason or "}$price credits"
                else -> if (lockReason.isBlank()) "Locked" else lockReason
            }
            addView(text(c, status, 11f, muted).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
            // Rarity badge for tiered items.
            val rarityTier = LoungeRarity.of(tab, payStr)
            // Tier 0 gets no badge.
            if (rarityTier > 0) addView(text(c, LoungeRarity.label(rarityTier), 9f,
                LoungeRarity.color(rarityTier, accent)).apply {
                gravity = Gravity.CENTER; letterSpacing = 0.16f; typeface = Typeface.MONOSPACE
            }, LinearLayout.LayoutParams(-1, -2))
            // A tap only records the pick; buying and equipping happen through the action button.
            setOnClickListener { setSel(tab, o); render() }
        }
    }

    /**
     * An unlocked pick equips at once. A locked free pick only shows a toast. A priced pick opens
     * a confirm dialog whose Buy button starts buy.
     */
    private fun onTap(key: String, label: String, unlocked: Boolean, price: Int, lockReason: String) {
        if (busy) return
        if (unlocked) { equip(key); return }
        if (price <= 0) { toast(if (lockReason.isBlank()) "Locked" else lockReason); return }
        // The current balance appears in the message only when it is known.
        val bal = if (balance >= 0) " (you have $balance)" else ""
        tvHook(AlertDialog.Builder(requireContext())
            .setTitle("Buy $label?")
            .setMessage("$price credits$bal")
            .setPositiveButton("Buy") { _, _ -> buy(key, label) }
            .setNegativeButton("Cancel", null)
            .show())
    }

    /**
     * The body is keyed by the piece's tab, e.g. {"ring": key}: the current one, or the one a buy started in.
     */
    private fun equip(key: String, slot: String = tab) = call("/style/equip", mapOf(slot to key), "Equipped", null)

    /**
     * tab is read when Buy is pressed. If the user switches tabs before the purchase reply
     * arrives, the follow-up equip still targets the bought piece's slot.
     */
    private fun buy(key: String, label: String) = tab.let { slot -> call("/style/buy", mapOf("key" to key), "Bought $label") { equip(key, slot) } }

    /** POST, re-render from the returned state, then run an optional follow-up. */
    private fun call(path: String, payload: Map<String, Any>, ok: String, after: (() -> Unit)?) {
        // Cleared once the reply arrives, whatever its outcome.
        busy = true
        scope.launch {
            val res = withContext(Dispatchers.IO) { JalrozaApi.post(path, payload) }
            busy = false
            if (!isAdded || view == null) return@launch
            when {
                res == null -> toast("No connection")
                errText(res) != null -> toast(errText(res)!!)
                else -> {
                    // The reply replaces data wholesale, so it must carry catalog and equipped as
                    // /style does, or render shows the unexpected-reply line. Clearing every pick
                    // makes the preview fall back to the new equipped set.
                    data = res; selRing = null; selBg = null; selCard = null; selName = null
                    // The balance changes only when the reply includes it; otherwise the old value
                    // stays.
                    if (res.has("balance")) balance = res.optInt("balance", balance)
                    if (ok.isNotEmpty()) toast(ok)
                    // render runs before after, so a buy briefly shows the bought-but-unequipped
                    // state until equip returns. equip passes no follow-up, which ends the chain.
                    render(); after?.invoke()
                }
            }
        }
    }
}
