/*
 * Full-screen dialog built in code: a title bar with Close over a scrolling column that load fills
 * from the friends endpoint. load fetches on the IO dispatcher, then rebuilds the column with a
 * requests section whose rows carry an Accept button and a friends section without buttons.
 * Accepting sends a request back to that user and calls load again to redraw everything.
 */
package com.jalroza.stream.jalroza

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Your Lounge friends and the friend requests waiting for you (GET /friends); a request is accepted by asking back. */
class FriendsDialog : DialogFragment() {
    private lateinit var holder: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog window exists, so the no-title full-screen theme
        // takes effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF0B0806.toInt()) }
        val top = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(xp(ctx, 16), xp(ctx, 12), xp(ctx, 16), xp(ctx, 8)) }
        top.addView(TextView(ctx).apply { text = "Friends"; textSize = 20f; setTextColor(TEXT); setTypeface(null, android.graphics.Typeface.BOLD) },
            LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(button(ctx, "Close", FIELD, TEXT) { dismiss() })
        root.addView(top, LinearLayout.LayoutParams(-1, -2))
        holder = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(xp(ctx, 16), 0, xp(ctx, 16), xp(ctx, 16)) }
        // Height 0 with weight 1 lets the scroll view fill what the title bar leaves.
        root.addView(ScrollView(ctx).apply { addView(holder) }, LinearLayout.LayoutParams(-1, 0, 1f))
        load()
        return root
    }

    private fun load() {
        val ctx = requireContext()
        holder.removeAllViews()
        holder.addView(line("Loading...", MUTED))
        // This scope is cancelled when the view is destroyed, so holder is not touched after the
        // dialog closes; the code after withContext runs back on the main thread, where views may
        // change.
        viewLifecycleOwner.lifecycleScope.launch {
            val res = withContext(Dispatchers.IO) { JalrozaApi.get("/friends") }
            holder.removeAllViews()
            // A null reply, or one without "friends", counts as failure; the server's message is
            // shown unless blank, then a default text.
            if (res == null || !res.has("friends")) { holder.addView(line(res?.optString("message")?.ifBlank { null } ?: "Could not load your friends.", MUTED)); return@launch }
            section("REQUESTS", res.optJSONArray("requests")) { uid ->
                button(ctx, "Accept", RED, TEXT) {}.apply {
                    // Disabling first blocks a second tap while the request runs; load then
                    // redraws the whole list.
                    setOnClickListener { isEnabled = false; viewLifecycleOwner.lifecycleScope.launch { sendFriendRequest(uid, ctx, this@apply); load() } }
                }
            }
            section("FRIENDS", res.optJSONArray("friends")) { null }
            // Both sections skip themselves when empty, so no children means neither list had
            // entries.
            if (holder.childCount == 0) holder.addView(line("No friends yet. Tap someone in the Lounge to add them.", MUTED))
        }
    }

    private fun section(title: String, arr: JSONArray?, action: (Int) -> View?) {
        // A missing or empty array adds not even a header.
        if (arr == null || arr.length() == 0) return
        val ctx = requireContext()
        holder.addView(mono(ctx, title, jalrozaAccent(ctx), 10f).apply { setPadding(0, xp(ctx, 14), 0, xp(ctx, 6)) })
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped; a missing id reads as 0.
            val f = arr.optJSONObject(i) ?: continue
            val uid = f.optInt("id")
            val row = LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, xp(ctx, 6), 0, xp(ctx, 6))
            }
            row.addView(RingAvatar(ctx).apply {
                gravity = Gravity.CENTER; textSize = 14f; setTextColor(0xFFFFFFFF.toInt())
                // floorMod keeps the colour index non-negative: with eight colours, uid -3 gives 5
                // where % would give -3. An empty name gives an empty initial, and a missing ring
                // look becomes an empty string.
                text = f.optString("name").take(1).uppercase(); setup(AVATARS[Math.floorMod(uid, AVATARS.size)], f.optJSONObject("style")?.optJSONObject("ring")?.optString("look").orEmpty())
            }, LinearLayout.LayoutParams(xp(ctx, 36), xp(ctx, 36)))
            row.addView(line(f.optString("name"), TEXT).apply { setPadding(xp(ctx, 10), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
            // A row gets a button only when action returns a view; the friends section returns
            // null.
            action(uid)?.let { row.addView(it) }
            holder.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
    }

    private fun line(t: String, color: Int) = TextView(requireContext()).apply { text = t; textSize = 15f; setTextColor(color) }
}
