/*
 * Shows a full-screen dialog where a logged-in user creates a room or joins one by code, then sees
 * its members, pending join requests, the shared playback clock and a chat. onCreateView builds
 * both the home and the room layouts in code, and only one of them is visible at a time. enterRoom
 * loads a server room object, switches views, registers this dialog as a realtime listener, joins
 * the room and user channels and starts a 4-second poll and a 500 ms clock tick. Realtime events
 * in onEvent and the poll in syncAll share the playback fields, seenMsgs and lastMsgId, and both
 * end up in applyPlayback, addChatJson and refreshMembers, so the same event may arrive twice.
 * roomEnded is the common exit: it clears code, cancels both loops, stops the session and leaves
 * the channels.
 */
package com.jalroza.stream.jalroza

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Watch together — create or join a room by code, chat, and follow the host's shared playback.
class WatchTogetherDialog : DialogFragment(), JalrozaReverb.Listener {

    // ── theme ──
    private val cBg = -15921905; private val cCard = -14935007; private val cField = -14277077
    /**
     * Theme colors are packed ARGB ints, the form setColor and setTextColor take directly.
     */
    private val cRed = -4124129; private val cMuted = -6052949; private val cGreen = -12723068
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    /**
     * Converts dp to pixels and truncates, so 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Builds a rounded rectangle with a radius of r dp; a stroke color of 0, the default, means no
     * border is drawn.
     */
    private fun bg(color: Int, r: Int, stroke: Int = 0) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(r).toFloat()
        if (stroke != 0) setStroke(dp(1), stroke)
    }
    private fun lp(w: Int, h: Int) = LinearLayout.LayoutParams(w, h)
    /**
     * Does nothing once the fragment is detached and context is null, so coroutines that finish
     * after dismissal can still call it.
     */
    internal fun toast(t: String) { context?.let { Toast.makeText(it, t, Toast.LENGTH_SHORT).show() } }

    /**
     * Main-thread scope with a SupervisorJob, so one failed child does not cancel siblings such as
     * the poll and tick loops; it is a var because onCreateView replaces it.
     */
    private var scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * An empty code means "not in a room", and most actions and callbacks return early on it; myId
     * 0 means no user channel is joined.
     */
    internal var code = ""; private var myId = 0; private var isHost = false
    private var maxMembers = 8
    private var members: List<Mem> = emptyList()
    /**
     * Ids of chat rows already on screen, used to drop duplicates from the poll and realtime
     * paths.
     */
    private val seenMsgs = HashSet<Int>()
    private var lastMsgId = 0                       // newest chat message id seen — chat replays past it so a reconnect shows nothing twice
    /**
     * Starts at -1 so that a first playback object without a seq, read as 0, is still accepted.
     */
    private var pbSeq = -1
    /**
     * pbPos is the server position, and pbLocal is the wall-clock time it was applied; curPos
     * extrapolates from the pair while playing.
     */
    private var pbPlaying = false; private var pbPos = 0L; private var pbLocal = 0L
    /**
     * Kept so that a new enterRoom or join cancels the previous loops instead of stacking them.
     */
    private var tickJob: Job? = null; private var pollJob: Job? = null; private var joinJob: Job? = null

    private lateinit var homeView: LinearLayout; private lateinit var roomView: LinearLayout
    internal lateinit var homeStatus: TextView; private lateinit var codeInput: EditText
    private lateinit var codeText: TextView; private lateinit var rtText: TextView
    private lateinit var membersText: TextView; private lateinit var pendingBox: LinearLayout
    private lateinit var playText: TextView; private lateinit var hostControls: LinearLayout
    private lateinit var endBtn: TextView
    private lateinit var chatScroll: ScrollView; private lateinit var chatBox: LinearLayout
    internal lateinit var chatInput: EditText
    /**
     * Nullable because realtime callbacks can call logv before or after the view exists.
     */
    private var logText: TextView? = null
    private val logLines = ArrayList<String>()
    /**
     * Keeps only the newest six lines, so adding a seventh drops the oldest one before the text is
     * redrawn.
     */
    private fun logv(s: String) { logLines.add(s); while (logLines.size > 6) logLines.removeAt(0); logText?.text = logLines.joinToString("\n") }

    /**
     * Negative values clamp to zero; 3 725 000 ms is 3725 s, giving h=1, m=2, s=5 and "1:02:05",
     * while 65 000 ms gives "01:05" with no hour field.
     */
    private fun fmt(ms: Long): String {
        val s = (maxOf(0L, ms) / 1000); val h = s / 3600; val m = (s % 3600) / 60; val se = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, se) else "%02d:%02d".format(m, se)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a full-screen theme with no title bar; onStart then stretches the window to fill
        // the screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar)
    }

    override fun onStart() {
        super.onStart()
        // The dialog window only exists after creation, so its size and keyboard mode are set
        // here; ADJUST_RESIZE works with the inset listener in onCreateView.
        dialog?.window?.apply {
            setLayout(MATCH, MATCH)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // onDestroyView cancels the scope, so start a fresh one each time the view is created.
        scope.cancel(); scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        // A newly created view always starts on the home screen with no room identity.
        code = ""; myId = 0; isHost = false

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(cBg)
            setPadding(dp(16), dp(24), dp(16), dp(8))
        }
        // Lift content above the keyboard so the chat input + Send stay on screen while typing.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // The bottom padding takes the larger of the system-bar and keyboard insets, so with a
            // 48 px bar and an 800 px keyboard it becomes 800 px plus 8 dp.
            v.setPadding(dp(16), sys.top + dp(8), dp(16), maxOf(sys.bottom, ime.bottom) + dp(8))
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // header
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(ctx).apply { text = "Watch Together"; textSize = 22f; setTypeface(null, Typeface.BOLD); setTextColor(-1) },
            LinearLayout.LayoutParams(0, WRAP).apply { weight = 1f })
        header.addView(TextView(ctx).apply { text = "✕"; textSize = 20f; gravity = Gravity.CENTER; setTextColor(cMuted)
            // Dismisses without throwing if the state has already been saved.
            setOnClickListener { dismissAllowingStateLoss() } }, LinearLayout.LayoutParams(dp(44), dp(44)))
        root.addView(header)

        // ── home view: create / join ──
        homeView = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(16), 0, 0) }
        homeView.addView(TextView(ctx).apply {
            text = "Start a room and share the code, or join a friend's room with theirs. The host approves each join request."
            textSize = 14f; setTextColor(cMuted)
        }, lp(MATCH, WRAP).apply { bottomMargin = dp(20) })
        homeView.addView(btn("Create room") { createRoom() }, lp(MATCH, WRAP))
        homeView.addView(TextView(ctx).apply { text = "or join with a code"; gravity = Gravity.CENTER; setTextColor(cMuted) },
            lp(MATCH, WRAP).apply { topMargin = dp(24); bottomMargin = dp(10) })
        codeInput = EditText(ctx).apply {
            hint = "Room code"; setHintTextColor(cMuted); setTextColor(-1); textSize = 22f
            // Capital-letter input is only a keyboard hint; doJoin uppercases the code anyway.
            gravity = Gravity.CENTER; letterSpacing = 0.2f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Codes are capped at 8 characters here, and doJoin rejects anything shorter than 4.
            filters = arrayOf(InputFilter.LengthFilter(8))
            background = bg(cField, 14); setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { hideKb(); true } else false
            }
        }
        homeView.addView(codeInput, lp(MATCH, WRAP))
        homeView.addView(btn("Join room", cField) { doJoin() }, lp(MATCH, WRAP).apply { topMargin = dp(10) })
        homeStatus = TextView(ctx).apply { textSize = 14f; setTextColor(cMuted); gravity = Gravity.CENTER }
        homeView.addView(homeStatus, lp(MATCH, WRAP).apply { topMargin = dp(16) })
        // Both the home and room views take the remaining height with weight 1; showHome and
        // enterRoom toggle which one is visible.
        root.addView(homeView, LinearLayout.LayoutParams(MATCH, 0).apply { weight = 1f })

        // ── room view ──
        roomView = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // Header row with the room code on the left and the realtime status text on the right.
        roomView.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(ctx).apply { textSize = 30f; letterSpacing = 0.15f; setTypeface(null, Typeface.BOLD)
                setTextColor(-1)
                setOnClickListener {
                    // Tapping the code copies the current code value to the clipboard.
                    val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("room", code))
                    toast("Code copied")
                }
                // The field is assigned inside apply because the view is built inline as an
                // argument.
                codeText = this }, LinearLayout.LayoutParams(0, WRAP).apply { weight = 1f })
            addView(TextView(ctx).apply { textSize = 12f; setTextColor(cMuted); text = "○ connecting"
                // Status text updated by onConnected, onDisconnected and onError.
                rtText = this })
        })
        roomView.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(btn("Share code", cField) { shareCode() }, LinearLayout.LayoutParams(0, WRAP).apply { weight = 1f; rightMargin = dp(6) })
            // enterRoom relabels this button for hosts, and endRoom chooses between closing and
            // leaving from isHost.
            addView(btn("Leave", cRed) { endRoom() }.also { endBtn = it }, LinearLayout.LayoutParams(0, WRAP).apply { weight = 1f })
        }, lp(MATCH, WRAP).apply { topMargin = dp(8) })
        membersText = TextView(ctx).apply {
            textSize = 13f; setTextColor(-1); background = bg(cCard, 12)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // The tap opens the removal list, but manageMembers ignores taps from anyone who is
            // not the host.
            setOnClickListener { manageMembers() }
        }
        roomView.addView(membersText, lp(MATCH, WRAP).apply { topMargin = dp(10) })
        // Stays hidden until renderPending receives at least one request.
        pendingBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        roomView.addView(pendingBox, lp(MATCH, WRAP).apply { topMargin = dp(6) })

        playText = TextView(ctx).apply { textSize = 18f; setTypeface(null, Typeface.BOLD); setTextColor(-1)
            gravity = Gravity.CENTER; background = bg(cCard, 12); setPadding(dp(12), dp(12), dp(12), dp(12)) }
        roomView.addView(playText, lp(MATCH, WRAP).apply { topMargin = dp(10) })

        // host picks what to watch — opens the title/episode picker
        val pickBtn = btn("Choose movie or episode") {
            // The picker returns a content id and a label, which pickedTitle uses to start
            // playback for the room.
            JalrozaWatchPicker.show(requireContext()) { cid, label -> pickedTitle(cid, label) }
        }
        // No field holds this button, so the tag lets enterRoom find it with findViewWithTag and
        // show it only to hosts.
        pickBtn.tag = "wt_pick"; pickBtn.gravity = Gravity.CENTER; pickBtn.visibility = View.GONE
        roomView.addView(pickBtn, lp(MATCH, WRAP).apply { topMargin = dp(8) })

        hostControls = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
        // Local helper that gives each host control equal width with a 6 dp right gap.
        fun add(label: String, block: () -> Unit) {
            hostControls.addView(btn(label, cField) { block() },
                LinearLayout.LayoutParams(0, WRAP).apply { weight = 1f; rightMargin = dp(6) })
        }
        add("▶ Play") { hostAct("play") }
        add("⏸ Pause") { hostAct("pause") }
        // Seek offsets are in milliseconds relative to the extrapolated position; hostAct clamps
        // the result at zero.
        add("-10s") { hostAct("seek", -10_000) }
        add("+10s") { hostAct("seek", 10_000) }
        roomView.addView(hostControls, lp(MATCH, WRAP).apply { topMargin = dp(8) })

        chatBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The touch listener returns false, so scrolling still receives the gesture after the
        // keyboard is hidden.
        chatScroll = ScrollView(ctx).apply {
            background = bg(cCard, 12); setPadding(dp(10), dp(8), dp(10), dp(8)); addView(chatBox)
            // Tap the chat area to dismiss the keyboard so Send is always reachable.
            setOnTouchListener { _, _ -> hideKb(); false }
        }
        // The chat takes all leftover height in the room view, which keeps the input row at the
        // bottom.
        roomView.addView(chatScroll, LinearLayout.LayoutParams(MATCH, 0).apply { weight = 1f; topMargin = dp(10) })
        roomView.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            chatInput = EditText(ctx).apply {
                hint = "Message the room"; setHintTextColor(cMuted); setTextColor(-1); textSize = 15f
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                imeOptions = EditorInfo.IME_ACTION_DONE
                // Limits a chat message to 500 characters on input.
                filters = arrayOf(InputFilter.LengthFilter(500))
                background = bg(cField, 22); setPadding(dp(16), dp(10), dp(16), dp(10))
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) { hideKb(); true } else false
                }
            }
            addView(chatInput, LinearLayout.LayoutParams(0, WRAP).apply { weight = 1f })
            addView(btn("Send") { sendChat() }, LinearLayout.LayoutParams(WRAP, WRAP).apply { leftMargin = dp(8) })
        }, lp(MATCH, WRAP).apply { topMargin = dp(8) })

        // Shows the last few realtime log lines written by logv.
        logText = TextView(ctx).apply { textSize = tvTs(10f); setTextColor(cMuted) }
        roomView.addView(logText, lp(MATCH, WRAP).apply { topMargin = dp(6) })

        root.addView(roomView, LinearLayout.LayoutParams(MATCH, 0).apply { weight = 1f })

        // Opened from a video page: start that page's room automatically.
        val a = arguments
        // The flag is cleared in the arguments bundle itself, so a recreated view finds false;
        // post defers the start until onCreateView has returned.
        if (a != null && a.getBoolean("wt_auto", false)) {
            a.putBoolean("wt_auto", false)   // so it doesn't fire again
            root.post { startFromPage(a) }
        }
        return root
    }

    /**
     * Cancelling the scope stops both loops and any in-flight requests; the realtime connection is
     * stopped only when JalrozaWatchSession.active is false.
     */
    override fun onDestroyView() { scope.cancel(); JalrozaReverb.removeListener(this); if (!JalrozaWatchSession.active) JalrozaReverb.stop(); super.onDestroyView() }

    // ── start a room for the page this dialog was opened from ──
    private fun startFromPage(a: Bundle) {
        // Starting a room requires a non-blank API token.
        if (JalrozaApi.token.isBlank()) { homeStatus.text = "Log in first"; return }
        homeStatus.text = "Creating..."
        // The bundle carries the wt_ keys written by newInstance.
        scope.launch { createRoomFromPage(a) }
    }

    private fun createRoom() {
        if (JalrozaApi.token.isBlank()) { homeStatus.text = "Log in first"; return }
        homeStatus.text = "Creating..."
        scope.launch {
            val resp = JalrozaRooms.create("Watch party", null, null, null)
            val j = resp.json
            // On failure the server's error text replaces "Creating...".
            if (resp.ok && j != null) enterRoom(j)
            else homeStatus.text = resp.error
        }
    }

    private fun doJoin() {
        if (JalrozaApi.token.isBlank()) { homeStatus.text = "Log in first"; return }
        // The code is trimmed and uppercased, so " ab12 " becomes "AB12" and passes the
        // 4-character minimum.
        val c = codeInput.text.toString().trim().uppercase()
        if (c.length < 4) { homeStatus.text = "Enter the room code"; return }
        // Cancels any earlier join attempt, so repeated taps never run two joins at once.
        hideKb(); joinJob?.cancel(); homeStatus.text = "Joining..."
        // A request the host still has to approve is polled until the host decides.
        joinJob = scope.launch { doJoin(this, c) }
    }

    private fun showHome(msg: String?) {
        homeView.visibility = View.VISIBLE; roomView.visibility = View.GONE
        homeStatus.text = msg ?: ""
    }

    /**
     * Expects a room object with code, me, max_members, members and optionally playback; state is
     * reset before rendering and listeners and loops are attached last.
     */
    internal fun enterRoom(j: JSONObject) {
        val me = j.optJSONObject("me")
        code = j.optString("code")
        myId = me?.optInt("user_id") ?: 0
        isHost = me?.optBoolean("is_host") ?: false
        maxMembers = j.optInt("max_members", 8)
        members = parseMembers(j.optJSONArray("members"))
        // Clearing lastMsgId and seenMsgs makes the first sync fetch this room's chat from the
        // start instead of after the previous room's newest id.
        lastMsgId = 0; seenMsgs.clear(); chatBox.removeAllViews(); logLines.clear(); logText?.text = ""
        pendingBox.removeAllViews(); pendingBox.visibility = View.GONE

        // pbSeq must be reset, or a previous room's higher seq would make applyPlayback reject
        // this room's events.
        pbSeq = -1; pbPlaying = false; pbPos = 0
        j.optJSONObject("playback")?.let { applyPlayback(it) }

        codeText.text = code
        hostControls.visibility = if (isHost) View.VISIBLE else View.GONE
        // The picker button is shown only to the host, like the playback controls.
        roomView.findViewWithTag<View>("wt_pick")?.visibility = if (isHost) View.VISIBLE else View.GONE
        endBtn.text = if (isHost) "Close room" else "Leave"
        renderMembers()

        homeView.visibility = View.GONE; roomView.visibility = View.VISIBLE
        rtText.text = "○ connecting"; rtText.setTextColor(cMuted)

        // Attach the realtime connection and the shared watch session.
        JalrozaReverb.addListener(this)
        JalrozaWatchLaunch.setActivity(activity)
        JalrozaWatchSession.start(code, isHost, myId, j)

        JalrozaReverb.join(JalrozaRooms.roomChannel(code))
        // The user channel is joined only when the server returned a positive user id.
        if (myId > 0) JalrozaReverb.join(JalrozaRooms.userChannel(myId))

        // Resync tick — also the floor under the websocket: every 4s pulls playback, members, chat.
        pollJob?.cancel(); tickJob?.cancel()
        // The poll waits before each sync, so the immediate launch below covers the first snapshot
        // instead of leaving it 4 seconds stale.
        pollJob = scope.launch { while (isActive) { delay(4000); syncAll() } }
        // Render-only tick every 500ms for a smooth clock.
        tickJob = scope.launch { while (isActive) { renderPlayback(); delay(500) } }
        // Runs one full sync right away, alongside the two loops.
        scope.launch { syncAll() }
    }

    // Leave the room on the client side and go back to the home view.
    internal fun roomEnded(msg: String?) {
        // Repeat calls do nothing, because a closed event, a poll result and a kick can each
        // report the same end.
        if (code.isEmpty()) return
        // The code is copied before it is cleared because channel names are derived from it;
        // clearing it first makes syncAll and refreshMembers, which are mid-request, bail at their
        // code checks.
        val left = code
        code = ""
        pollJob?.cancel(); tickJob?.cancel()
        JalrozaWatchSession.stop()
        JalrozaReverb.leave(JalrozaRooms.roomChannel(left))
        if (myId > 0) JalrozaReverb.leave(JalrozaRooms.userChannel(myId))
        // When the view is already gone, only the cleanup runs.
        if (view != null) showHome(msg)
    }

    private fun endRoom() {
        val c = code.takeIf { it.isNotEmpty() } ?: return
        // Code and host role are captured at tap time, so the request targets the room that was
        // open when the button was pressed.
        val host = isHost
        scope.launch {
            if (host) JalrozaRooms.close(c) else JalrozaRooms.leave(c)
            // The client leaves the room whatever the close or leave call returned.
            roomEnded(if (host) "Room closed" else "You left the room")
        }
    }

    private fun shareCode() {
        if (code.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Join my Jalroza watch room with code $code")
        }
        // Opens the system chooser with a plain-text message that contains the code.
        startActivity(Intent.createChooser(send, "Share room code"))
    }

    // ── sync: reconcile chat/members/playback to a single server snapshot ──
    private suspend fun syncAll() {
        // Captures the code so that later steps can detect a room change while this coroutine was
        // suspended.
        val c = code.takeIf { it.isNotEmpty() } ?: return
        val st = JalrozaRooms.state(c)
        // Bails out if the user left or switched rooms, or the view was destroyed, during the
        // request.
        if (code != c || view == null) return
        // A successful state with status "closed" ends the room; any other successful state feeds
        // applyPlayback.
        if (st.ok) st.json?.let { j ->
            if (j.optString("status") == "closed") { roomEnded("The host closed the room"); return }
            applyPlayback(j)
        }
        else if (st.http == 403 || st.http == 404) { roomEnded("You are no longer in this room"); return }  // kicked, or the room is gone
        // refreshMembers can itself end the room, so the code is checked again before chat is
        // fetched.
        refreshMembers(); if (code != c) return
        // Fetches only messages after lastMsgId and stops if the reply has no messages array.
        val m = JalrozaRooms.messages(c, lastMsgId); val arr = m.json?.optJSONArray("messages") ?: return
        if (code != c) return
        // addChatJson drops ids already shown, so overlap with realtime delivery is harmless.
        for (i in 0 until arr.length()) addChatJson(arr.getJSONObject(i))
    }

    // Host picked what to watch on the "Choose movie or episode" picker — start it for the room
    // and open the player.
    private fun pickedTitle(cid: String, label: String) {
        // Only the host of an open room can pick a title.
        if (!isHost || code.isEmpty()) return
        JalrozaWatchSession.hostPick(cid)
        toast("Starting: $label")
        // The dialog is dismissed before the player opens for the picked content.
        dismissAllowingStateLoss()
        JalrozaWatchLaunch.openContent(cid, label)
    }

    // ── members ──
    private fun parseMembers(a: JSONArray?): List<Mem> {
        val out = ArrayList<Mem>()
        if (a != null) for (i in 0 until a.length()) {
            // Entries that are not objects are skipped; missing fields become 0 or an empty
            // string.
            val o = a.optJSONObject(i) ?: continue
            out.add(Mem(o.optInt("user_id"), o.optString("name"), o.optString("role")))
        }
        return out
    }

    internal class Mem(val id: Int, val name: String, val role: String)

    /**
     * Reloads the member and pending lists, and ends the room client-side on 403 or 404.
     */
    internal suspend fun refreshMembers() {
        val c = code.takeIf { it.isNotEmpty() } ?: return
        val resp = JalrozaRooms.members(c)
        if (code != c || view == null) return
        if (!resp.ok) {
            // Other failures are ignored and retried by the next 4-second poll.
            if (resp.http == 403 || resp.http == 404) roomEnded("You are no longer in this room")
            return
        }
        val j = resp.json ?: return
        /**
         * Keeps the previous limit when the reply has no max_members.
         */
        maxMembers = j.optInt("max_members", maxMembers)
        members = parseMembers(j.optJSONArray("members"))
        renderMembers()
        /**
         * Only the host gets the pending list; an empty list hides the box.
         */
        if (isHost) renderPending(parseMembers(j.optJSONArray("pending")))
    }

    private fun renderMembers() {
        // With members A (host) and B and a limit of 8, this shows "Members 2/8: A (host), B".
        val names = members.joinToString(", ") { if (it.role == "host") "${it.name} (host)" else it.name }
        // The removal hint appears only for a host who has someone else in the room.
        val hint = if (isHost && members.size > 1) "\n(tap to remove someone)" else ""
        membersText.text = "Members ${members.size}/$maxMembers: $names$hint"
    }

    private fun renderPending(list: List<Mem>) {
        // The box is rebuilt from scratch on every refresh, so a handled request disappears on the
        // next refresh.
        pendingBox.removeAllViews()
        pendingBox.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        for (p in list) {
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = bg(cCard, 12, cRed); setPadding(dp(12), dp(8), dp(8), dp(8))
            }
            row.addView(TextView(requireContext()).apply { text = "${p.name} wants to join"; textSize = 14f; setTextColor(-1) },
                LinearLayout.LayoutParams(0, WRAP).apply { weight = 1f })
            // Approve reads code when tapped; on success it refreshes the members and then runs a
            // full sync.
            row.addView(btn("Approve") { scope.launch { if (JalrozaRooms.approve(code, p.id).ok) { toast("${p.name} approved"); refreshMembers(); syncAll() } } },
                LinearLayout.LayoutParams(WRAP, WRAP).apply { rightMargin = dp(6) })
            row.addView(btn("Deny", cField) { scope.launch { denyPendingMember(p) } },
                LinearLayout.LayoutParams(WRAP, WRAP))
            pendingBox.addView(row, LinearLayout.LayoutParams(MATCH, WRAP).apply { bottomMargin = dp(6) })
        }
    }

    // host removes a member from the room
    private fun manageMembers() {
        if (!isHost) return
        // The host is never offered as a removal choice.
        val others = members.filter { it.role != "host" }
        if (others.isEmpty()) return
        // The index from the list dialog maps into others, the list captured when the dialog was
        // built.
        tvHook(AlertDialog.Builder(requireContext()).setTitle("Remove from room")
            .setItems(others.map { it.name }.toTypedArray()) { _, i ->
                scope.launch { if (JalrozaRooms.kick(code, others[i].id).ok) { toast("Removed ${others[i].name}"); refreshMembers() } }
            }.show())
    }

    // ── shared playback ──
    internal fun curPos() = if (pbPlaying) pbPos + (System.currentTimeMillis() - pbLocal) else pbPos

    /**
     * A seq equal to the current one is still applied, because the poll delivers the same snapshot
     * repeatedly; a position of 60 000 ms while playing shows 62 500 ms through curPos 2.5 s
     * later.
     */
    internal fun applyPlayback(j: JSONObject) {
        val seq = j.optInt("seq", 0)
        if (seq < pbSeq) return                       // ignore out-of-order older events
        pbSeq = seq
        pbPlaying = j.optBoolean("playing", false)
        // pbLocal is stamped with the arrival time so that curPos can extrapolate from it.
        pbPos = j.optLong("position_ms", 0)
        pbLocal = System.currentTimeMillis()
        renderPlayback()
    }

    private fun renderPlayback() {
        // The tick can run before onCreateView has assigned playText.
        if (!::playText.isInitialized) return
        playText.text = (if (pbPlaying) "▶ Playing" else "⏸ Paused") + "   " + fmt(curPos())
    }

    private fun hostAct(action: String, seekBy: Long = 0) {
        val c = code.takeIf { it.isNotEmpty() } ?: return
        scope.launch {
            // The position is computed locally, so seeking -10 s from 5 000 ms sends 0 rather than
            // a negative value.
            val pos = if (action == "seek") maxOf(0L, curPos() + seekBy) else curPos()
            // The result is not checked; syncAll then replaces the local clock with the server's
            // state.
            JalrozaRooms.playback(c, action, pos, null)
            syncAll()
        }
    }

    // ── chat ──
    internal fun addChatJson(o: JSONObject) = addChat(o.optInt("id"), o.optString("name"), o.optString("body"))

    private fun addChat(id: Int, name: String, body: String) {
        // An id of 0 means the id was missing, so such a message skips deduplication and is always
        // shown.
        if (id > 0 && !seenMsgs.add(id)) return      // already shown — catch-up + realtime can both deliver a message
        if (id > lastMsgId) lastMsgId = id            // only ever moves forward, so replays stay idempotent
        // A blank sender name is shown as "?".
        val nm = name.ifBlank { "?" }
        val sp = SpannableStringBuilder("$nm  $body")
        // Bold and color cover only the name, so in "?  hi" just the first character is styled.
        sp.setSpan(StyleSpan(Typeface.BOLD), 0, nm.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(ForegroundColorSpan(-30064), 0, nm.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val row = TextView(requireContext()).apply { text = sp; textSize = 14f; setTextColor(-1); setPadding(0, dp(3), 0, dp(3)) }
        chatBox.addView(row)
        // Keeps at most 200 rows by dropping the oldest.
        if (chatBox.childCount > 200) chatBox.removeViewAt(0)
        // Scrolls in a post so that it runs after layout has measured the new row.
        chatScroll.post { chatScroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun sendChat() {
        // The code is captured now, so the message goes to the room open when Send was tapped.
        val t = chatInput.text.toString().trim(); val c = code.takeIf { it.isNotEmpty() } ?: return
        if (t.isEmpty()) return
        // The reply is the message with its server id, and the id check shows it once when sync or
        // realtime delivers it again.
        scope.launch { sendChatMessage(t, c) }
    }

    // Dismiss the keyboard so the chat list is fully visible and Send is reachable.
    private fun hideKb() {
        // Does nothing when the view is gone.
        val v = view ?: return
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    // ── JalrozaReverb.Listener — realtime callbacks for the open room ──
    override fun onEvent(channel: String, event: String, data: JSONObject) {
        // Callbacks can arrive after the view is destroyed or outside a room, and they are ignored
        // then.
        if (!isAdded || view == null || code.isEmpty()) return
        // Only the current room's channel and this user's channel are handled; events on any other
        // channel are ignored.
        if (channel == JalrozaRooms.roomChannel(code)) {
            when (event) {
                "playback" -> { logv("rt playback #${data.optInt("seq")} ${data.optString("action")}"); applyPlayback(data) }
                "message" -> { logv("rt message"); addChatJson(data) }
                "member" -> { logv("rt member ${data.optString("type")}"); scope.launch { refreshMembers() } }
                "closed" -> roomEnded("Room closed (${data.optString("reason")})")
            }
        } else if (myId > 0 && channel == JalrozaRooms.userChannel(myId)) {
            // join_request refreshes the members, and for a host that also fills the pending list.
            when (event) {
                "join_request" -> { logv("rt join_request"); scope.launch { refreshMembers() } }  // host sees a pending request
                "kicked" -> roomEnded("You were removed from the room")
            }
        }
    }

    /**
     * After a reconnect, a full sync recovers chat and playback events missed during the drop.
     */
    override fun onConnected() {
        if (!isAdded || view == null) return
        rtText.text = "● live"; rtText.setTextColor(cGreen); logv("realtime connected")
        // came back from a drop — we may have missed chat/playback events while it was gone
        if (code.isNotEmpty()) scope.launch { syncAll() }
    }
    /**
     * Only the status text changes; the 4-second poll keeps running while realtime is down.
     */
    override fun onDisconnected() { if (!isAdded || view == null) return; rtText.text = "○ reconnecting"; rtText.setTextColor(cMuted) }
    /**
     * The error text is added to the visible log.
     */
    override fun onError(message: String) { if (!isAdded || view == null) return; rtText.text = "! realtime error"; rtText.setTextColor(cRed); logv(message) }

    // ── small view helpers ──
    private fun btn(textStr: String, fill: Int = cRed, onClick: () -> Unit) = TextView(requireContext()).apply {
        // A styled TextView serves as the button; its fill defaults to the red theme color.
        text = textStr; textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(-1); gravity = Gravity.CENTER
        setPadding(dp(14), dp(10), dp(14), dp(10)); background = bg(fill, 12)
        isClickable = true; setOnClickListener { onClick() }
    }

    /**
     * newInstance stores the page details and the auto-start flag that onCreateView reads.
     */
    companion object {
        // Opens the Watch Together dialog set to start the given page's room automatically.
        fun newInstance(
            title: String, contentId: String, poster: String
        ): WatchTogetherDialog = WatchTogetherDialog().apply {
            // The same title is stored under both wt_title and wt_ctitle.
            arguments = Bundle().apply {
                putBoolean("wt_auto", true)
                putString("wt_title", title); putString("wt_cid", contentId)
                putString("wt_ctitle", title); putString("wt_poster", poster)
            }
        }
    }
}
