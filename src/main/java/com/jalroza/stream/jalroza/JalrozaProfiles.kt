/*
 * Shows a full-screen dialog of the account's seats, and either selects one as the active key
 * index or opens the owner's screens for adding, editing and removing seats. Each screen builder
 * clears the dialog's single vertical body and redraws it from the cached seats list, recording
 * its name in Ui.screen. Seats with a PIN, and the owner's list while no fresh owner PIN is held,
 * go through the PIN pad, which stores the follow-up action in Ui.pinThen before verifyPin is
 * launched. Network work runs in main-thread coroutines, and Ui.busy, set before each such launch,
 * makes every button built here ignore clicks.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.jalroza.stream.utils.DataStoreHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Household profiles ("seats") of one account: a full-screen picker (who's watching), a PIN pad for
 * seats with a PIN, and the owner's list to add, edit and remove seats. State comes from /profiles.
 */
object JalrozaProfiles {
    /**
     * One seat as read from the server list; a field missing from an entry comes in as 0, an empty
     * name or false.
     */
    class Seat(val id: Int, val name: String, val owner: Boolean, val hasPin: Boolean)

    /** One open picker: its views and where it stands. */
    class Ui(val a: Activity, val d: Dialog, val body: LinearLayout) {
        /**
         * While true, every button made by button() drops its clicks; key() and the Save and
         * Remove actions set it before launching their coroutine.
         */
        var busy = false
        /**
         * The action the pad was opened for, e.g. choose for a locked seat or hostList for the
         * owner.
         */
        var pinThen: (() -> Unit)? = null
        var digits = ""
        var lights: List<TextView> = emptyList()
        var hint: TextView? = null
        var screen = "lineup"
    }

    /** The owner's PIN once verified, sent with seat changes while fresh. */
    @Volatile var hostPin = ""
    /**
     * Time in milliseconds when hostPin was stored; a PIN at least ten minutes old counts as
     * absent for hostBody and for Manage profiles.
     */
    @Volatile var hostAt = 0L
    @Volatile var seats: List<Seat> = emptyList()

    val red = 0xFFE5484D.toInt()
    val bad = 0xFFFF6B6B.toInt()
    private const val INK = 0xFFF5F5F7.toInt()
    private const val MUTED = 0xFFA3A3AB.toInt()
    private const val CARD = 0xFF1C1C21.toInt()
    private const val GOLD = 0xFFF2B33D.toInt()

    /**
     * Rounds to the nearest pixel: at density 2.625, 10 dp gives 26.25 + 0.5 = 26.75, so 26 px.
     */
    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    fun box(ctx: Context, fill: Int, radius: Int, stroke: Int): Drawable = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(ctx, radius).toFloat()
        if (stroke != 0) setStroke(dp(ctx, 2), stroke)
    }

    /**
     * A null reply means no response at all; a reply with a blank or missing message falls back to
     * a generic text.
     */
    fun err(res: org.json.JSONObject?): String =
        if (res == null) "No connection" else res.optString("message").ifBlank { "Something went wrong" }

    /** Reloads the seats; null when the list could not be fetched. */
    suspend fun refresh(): List<Seat>? {
        // A failed fetch or a reply without a "profiles" array returns null and leaves the cached
        // seats as they were.
        val a = fetchProfiles()?.optJSONArray("profiles") ?: return null
        // Non-object entries are skipped; the sorted result replaces seats, so screens drawn
        // afterwards use it.
        seats = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Seat(it.optInt("id"), it.optString("name"), it.optBoolean("owner"), it.optBoolean("hasPin"))
        }.sortedWith(OwnerFirstComparator())
        return seats
    }

    fun toast(u: Ui, msg: String) = Toast.makeText(u.a, msg, Toast.LENGTH_SHORT).show()

    /** The owner's seat keeps the app's own keys (0); every other seat its id. */
    fun keyOf(p: Seat): Int = if (p.owner) 0 else p.id

    /**
     * Adds host_pin only while one is held and fresh: 599,999 ms after hostAt it is sent, at
     * 600,000 ms it is not.
     */
    fun hostBody(body: Map<String, Any?>): Map<String, Any?> =
        if (hostPin.isNotEmpty() && System.currentTimeMillis() - hostAt < 10 * 60_000L) body + ("host_pin" to hostPin) else body

    fun openPicker(a: Activity) {
        val d = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 24), dp(a, 32), dp(a, 24), dp(a, 24)) }
        d.setContentView(ScrollView(a).apply { setBackgroundColor(0xFF0D0D0F.toInt()); addView(body) })
        val u = Ui(a, d, body)
        // The lineup is drawn from the cached seats first so the dialog opens at once;
        // refreshLineup runs on the main thread after show().
        lineup(u)
        d.show()
        CoroutineScope(Dispatchers.Main).launch { refreshLineup(d, u) }
    }

    private fun text(c: Context, s: String, size: Float, color: Int) = TextView(c).apply {
        text = s; textSize = size; setTextColor(color); gravity = Gravity.CENTER
    }

    private fun button(u: Ui, label: String, click: () -> Unit) = text(u.a, label, 15f, INK).apply {
        setTypeface(null, Typeface.BOLD); isClickable = true; isFocusable = true
        setPadding(dp(u.a, 14), dp(u.a, 12), dp(u.a, 14), dp(u.a, 12)); background = box(u.a, CARD, 12, 0)
        setOnClickListener { if (!u.busy) click() }
    }

    private fun add(u: Ui, v: android.view.View) =
        u.body.addView(v, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(u.a, 10) })

    /** Who's watching: one tile per seat, then "Manage profiles". */
    fun lineup(u: Ui) {
        u.screen = "lineup"; u.body.removeAllViews()
        add(u, text(u.a, "Who's watching?", 24f, INK).apply { setTypeface(null, Typeface.BOLD) })
        for (p in seats) add(u, button(u, p.name + if (p.hasPin) "  🔒" else "") {
            // A locked seat is chosen only through the PIN pad; an unlocked one directly.
            if (p.hasPin) pin(u, p) { choose(u, p) } else choose(u, p)
        })
        add(u, button(u, "Manage profiles") {
            val owner = seats.firstOrNull { it.owner }
            // The pad stands in front of the owner's list only when the owner seat has a PIN and
            // no fresh owner PIN is held; with no owner seat listed, hostList opens directly.
            if (owner != null && owner.hasPin && (hostPin.isEmpty() || System.currentTimeMillis() - hostAt >= 10 * 60_000L)) pin(u, owner) { hostList(u) } else hostList(u)
        })
    }

    private fun choose(u: Ui, p: Seat) {
        // keyOf maps the owner to 0 and any other seat to its id, so a seat with id 7 stores 7.
        DataStoreHelper.selectedKeyIndex = keyOf(p)
        toast(u, "Watching as ${p.name}")
        u.d.dismiss()
    }

    /** The PIN pad: four lights, digits 0-9 and a delete key; the fourth digit checks the PIN. */
    private fun pin(u: Ui, p: Seat, then: () -> Unit) {
        // Each opening starts with no digits and replaces any earlier follow-up action.
        u.screen = "pin"; u.body.removeAllViews(); u.digits = ""; u.pinThen = then
        add(u, text(u.a, "Enter the PIN for ${p.name}", 20f, INK))
        val row = LinearLayout(u.a).apply { gravity = Gravity.CENTER }
        u.lights = (0 until 4).map {
            text(u.a, "", 20f, INK).apply { background = box(u.a, 0, 9, MUTED) }
                .also { row.addView(it, LinearLayout.LayoutParams(dp(u.a, 44), dp(u.a, 44)).apply { setMargins(dp(u.a, 6), 0, dp(u.a, 6), 0) }) }
        }
        add(u, row)
        val hint = text(u.a, "", 13f, MUTED)
        u.hint = hint
        add(u, hint)
        // The last row holds '<' (drawn as ⌫, deletes a digit) and '0'; weight 1 shares each row
        // equally, so that row has two wide keys.
        for (keys in listOf("123", "456", "789", "<0")) {
            val r = LinearLayout(u.a)
            for (k in keys) r.addView(button(u, if (k == '<') "⌫" else k.toString()) { key(u, p, k) },
                LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(u.a, 4), 0, dp(u.a, 4), 0) })
            add(u, r)
        }
        add(u, button(u, "Back") { lineup(u) })
    }

    private fun key(u: Ui, p: Seat, k: Char) {
        // '<' on "12" gives "1" and on "" stays ""; take(4) stops extra digits from piling up.
        u.digits = if (k == '<') u.digits.dropLast(1) else (u.digits + k).take(4)
        u.lights.forEachIndexed { i, l -> l.text = if (i < u.digits.length) "•" else ""; l.background = box(u.a, 0, 9, if (i < u.digits.length) GOLD else MUTED) }
        // The fourth digit blocks the pad and passes a copy of the code to verifyPin.
        if (u.digits.length == 4) {
            u.busy = true
            val code = u.digits
            CoroutineScope(Dispatchers.Main).launch { verifyPin(u, p, code) }
        }
    }

    /** The owner's list: every seat with Edit, and "Add profile". */
    fun hostList(u: Ui) {
        u.screen = "host"; u.body.removeAllViews()
        add(u, text(u.a, "Profiles", 24f, INK).apply { setTypeface(null, Typeface.BOLD) })
        for (p in seats) add(u, button(u, "Edit ${p.name}") { edit(u, p) })
        // Add profile is offered only while fewer than five seats are listed.
        if (seats.size < 5) add(u, button(u, "Add profile") { edit(u, null) })
        add(u, button(u, "Done") { lineup(u) })
    }

    /** Create (p == null) or edit one seat: name, an optional 4-digit PIN, and Remove for a non-owner seat. */
    private fun edit(u: Ui, p: Seat?) {
        u.screen = "edit"; u.body.removeAllViews()
        add(u, text(u.a, if (p == null) "Add profile" else "Edit ${p.name}", 22f, INK))
        val name = EditText(u.a).apply { hint = "Name"; setText(p?.name.orEmpty()); setTextColor(INK); setHintTextColor(MUTED) }
        val pin = EditText(u.a).apply {
            hint = if (p?.hasPin == true) "New PIN (blank keeps it)" else "PIN (4 digits, optional)"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; setTextColor(INK); setHintTextColor(MUTED)
        }
        val msg = text(u.a, "", 13f, MUTED)
        add(u, name); add(u, pin); add(u, msg)
        add(u, button(u, "Save") {
            val body = HashMap<String, Any?>()
            body["name"] = name.text.toString().trim()
            // A blank PIN field is left out of the body, which the hint presents as keeping the
            // current PIN.
            val pn = pin.text.toString().trim().ifEmpty { null }
            if (pn != null) body["pin"] = pn
            u.busy = true
            CoroutineScope(Dispatchers.Main).launch { saveProfile(u, p, pn, msg, body) }
        })
        // The owner seat gets no Remove button.
        if (p != null && !p.owner) add(u, button(u, "Remove") {
            u.busy = true
            CoroutineScope(Dispatchers.Main).launch { removeProfile(u, p, msg) }
        })
        add(u, button(u, "Back") { hostList(u) })
    }
}
