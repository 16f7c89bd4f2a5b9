package com.jalroza.stream.jalroza

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.jalroza.stream.ui.settings.Globals
import com.jalroza.stream4.compose.TV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Native Android TV sign-in.
 *  - a pairing code, shown large, to confirm from a phone, next to an email/password form
 *  - states: starting → show code → approved (into the app) / denied / expired / limit
 */
object JalrozaTvSignIn {
    private val BG    = Color.parseColor("#0E0F13")
    private val PANEL = Color.parseColor("#1A1C23")
    private val LINE  = Color.parseColor("#2C2F39")
    private val TXT   = Color.parseColor("#F2F2F2")
    private val SUB   = Color.parseColor("#B8BCC6")
    private val DIM   = Color.parseColor("#8B8F9A")

    fun isTv(): Boolean = Globals.isLayout(TV)

    /** One pairing session: the current code, its secret and expiry, the polling
     *  job, and whether sign-in has already finished. */
    private class PairState {
        var code: String = ""; var secret: String = ""; var until: Long = 0L
        var job: Job? = null; var done = false
    }

    fun show(a: Activity) = render(a, PairState(), false)

    // ── lifecycle + small view helpers ──────────────────────────────────────

    private fun alive(a: Activity) = !a.isFinishing && !a.isDestroyed
    /**
     * Truncates toward zero: 8dp at density 1.5 gives 12px, and 1dp at 0.75 gives 0.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()
    // Formats a 6-character login code as "ABC-DEF"; other lengths are shown as they are.
    internal fun fmt(c: String) = if (c.length == 6) c.substring(0,3) + "-" + c.substring(3) else c
    // Falls back to "android-tv" when the device has no ANDROID_ID.
    internal fun devId(a: Activity): String =
        (Settings.Secure.getString(a.contentResolver, Settings.Secure.ANDROID_ID) ?: "android-tv")
    private fun label(a: Activity, s: String, sp: Float, c: Int, bold: Boolean = false, mono: Boolean = false) =
        TextView(a).apply { text = s; textSize = sp; setTextColor(c)
            typeface = if (mono) Typeface.MONOSPACE else if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }

    private fun ring(a: Activity, on: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(a, 8).toFloat(); setColor(PANEL)
        setStroke(dp(a, if (on) 2 else 1), if (on) jalrozaAccent(a) else LINE) }

    /** A focusable button with a visible focus ring. */
    private fun btn(a: Activity, text: String, onClick: () -> Unit): TextView =
        label(a, text, 16f, TXT).apply {
            setPadding(dp(a, 18), dp(a, 10), dp(a, 18), dp(a, 10))
            background = ring(a, false)
            isFocusable = true; isClickable = true
            // Focus redraws the background with a 2dp accent stroke; losing focus restores the 1dp
            // line.
            setOnFocusChangeListener { _, has -> background = ring(a, has) }
            setOnClickListener { onClick() }
        }

    // ── layouts ─────────────────────────────────────────────────────────────

    private fun field(a: Activity, hintText: String, type: Int): EditText =
        EditText(a).apply {
            hint = hintText; setHintTextColor(DIM); setTextColor(TXT); textSize = 16f
            inputType = type; isSingleLine = true
            setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10))
            background = ring(a, false)
            setOnFocusChangeListener { _, has -> background = ring(a, has) }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(a, 8) }
        }

    private fun centered(a: Activity) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        setBackgroundColor(BG); setPadding(dp(a, 56), dp(a, 32), dp(a, 56), dp(a, 32))
    }

    // ── the single screen: the pairing code (left) and a sign-in form (right)
    // side by side, vertically centered ─────────────────────────────────────
    private fun render(a: Activity, st: PairState, focusEmail: Boolean) {
        // Stops any polling job already attached to this state, so one session never runs two
        // loops.
        st.job?.cancel()
        val accent = jalrozaAccent(a)

        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(BG)
            setPadding(dp(a, 56), dp(a, 32), dp(a, 56), dp(a, 24))
            addView(label(a, "JALROZA", 13f, DIM, bold = true))
        }

        // ── body: code + steps (left) | divider | sign-in form (right) ──
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Height 0 with weight 1 lets the body take all height left between the header and the
            // footer hint.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }

        // Left: the pairing code + live expiry + the phone steps.
        val left = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // Widths 0 with weights 1.2 and 1 split the free width about 55% / 45% between code
            // and form.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f)
        }
        left.addView(label(a, "Sign in with your phone", 24f, TXT, bold = true))
        val codeText = label(a, "......", 54f, accent, bold = true, mono = true).apply {
            letterSpacing = 0.12f; setPadding(0, dp(a, 14), 0, dp(a, 4))
        }
        val timeText = label(a, "Getting a code...", 13f, DIM)
        left.addView(codeText); left.addView(timeText)
        listOf(
            "1. On your phone, open Settings > Account",
            "2. Tap Link a TV",
            "3. Enter the code and confirm"
        ).forEach {
            left.addView(label(a, it, 15f, SUB).apply { setPadding(0, dp(a, 6), 0, 0) })
        }

        // Right: email/password sign-in form.
        val right = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        right.addView(label(a, "Or use email", 18f, TXT, bold = true))
        // These flags occupy separate bits, so adding them gives the same value as or-ing them.
        val emailInput = field(a, "Email", android.text.InputType.TYPE_CLASS_TEXT +
            android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val passInput = field(a, "Password", android.text.InputType.TYPE_CLASS_TEXT +
            android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val err = label(a, "", 13f, Color.parseColor("#F09595"))
            .apply { setPadding(0, dp(a, 8), 0, dp(a, 8)) }
        val signInBtn = btn(a, "Sign in") {
            val email = emailInput.text.toString().trim(); val pass = passInput.text.toString()
            // The email is trimmed, but the password is used exactly as typed.
            if (email.isEmpty() || pass.isEmpty()) err.text = "Enter your email and password"
            else { err.text = ""; CoroutineScope(Dispatchers.Main).launch {
                val e = withContext(Dispatchers.IO) { JalrozaApi.login(email, pass) }
                // On success, register this device and leave sign-in.
                if (e != null) err.text = e else afterSignIn(a, st)
            } }
        }
        right.addView(emailInput); right.addView(passInput); right.addView(err); right.addView(signInBtn)

        // A faint vertical rule between the two so the panels read as separate.
        val divider = View(a).apply {
            setBackgroundColor(LINE)
            layoutParams = LinearLayout.LayoutParams(dp(a, 1), dp(a, 200)).apply {
                setMargins(dp(a, 28), 0, dp(a, 28), 0) }
        }

        body.addView(left); body.addView(divider); body.addView(right)
        root.addView(body)
        root.addView(label(a, "Press OK to select. Back to exit.", 12f, DIM))

        a.setContentView(root)
        // Set when coming from "Use another account", so the form gets focus instead of the
        // default.
        if (focusEmail) emailInput.requestFocus()

        st.job = CoroutineScope(Dispatchers.Main).launch {
            // Each pass mints a new code and polls until approved/expired/denied;
            // on expiry it loops to render a fresh code.
            outer@ while (alive(a) && !st.done) {
                if (!startPairing(a, st)) {
                    codeText.text = "......"; timeText.text = "Can't reach Jalroza. Retrying..."
                    // When no code can be obtained, it retries every 5 seconds for as long as the
                    // activity is alive.
                    delay(5000); continue@outer
                }
                codeText.text = fmt(st.code)
                var tick = 0
                while (alive(a) && !st.done) {
                    // Whole seconds remaining, rounded down. This local shadows the left panel
                    // view.
                    val left = ((st.until - System.currentTimeMillis()) / 1000)
                    if (left <= 0) break
                    // Pads seconds to two digits by adding 100 and dropping the leading "1": 65
                    // seconds left gives 65 / 60 = 1 and 105 → "05", so "1:05".
                    timeText.text = "Code expires in ${left / 60}:${((left % 60) + 100).toString().substring(1)}"
                    // The countdown ticks every second, but the server is polled only on every
                    // third tick, so about every 3 seconds, starting at once.
                    if (tick % 3 == 0) {
                        val poll = withContext(Dispatchers.IO) { pollOnce(st) }
                        when (poll?.optString("status") ?: "") {
                            "approved" -> { val t = poll?.optString("token") ?: ""
                                // An approved status with a blank token is ignored, and polling
                                // goes on until expiry.
                                if (t.isNotBlank()) { withContext(Dispatchers.IO) { JalrozaApi.token = t }
                                    afterSignIn(a, st) } }
                            "denied" -> { timeText.text = "This account can't sign in."
                                // After a denial the message stays for 4 seconds, then a new code
                                // is requested.
                                delay(4000); continue@outer } // a fresh code
                            "expired" -> continue@outer
                        }
                    }
                    tick++; delay(1000)
                }
            }
        }
    }

    // Start a pairing session, mint a new code, and store it on st. Falls back to
    // GET when POST gives no code. Returns success.
    private suspend fun startPairing(a: Activity, st: PairState): Boolean =
        withContext(Dispatchers.IO) {
            val body = mapOf("device_id" to devId(a), "device_name" to Build.MODEL, "platform" to "android-tv")
            var start = JalrozaApi.post("/auth/pair/start", body)
            if (start == null || !start.has("code")) start = JalrozaApi.get("/auth/pair/start", body)
            if (start == null || !start.has("code")) false else {
                st.code = start.optString("code"); st.secret = start.optString("secret")
                // expiresIn is in seconds, with 600 (10 minutes) when absent. Multiplying by 1000L
                // keeps the math in Long.
                st.until = System.currentTimeMillis() + start.optInt("expiresIn", 600) * 1000L
                true
            }
        }
    // Polls the session once; falls back to GET when POST gives no status.
    private suspend fun pollOnce(st: PairState): JSONObject? {
        val body = mapOf("code" to st.code, "secret" to st.secret)
        val polled = JalrozaApi.post("/auth/pair/poll", body)
        if (polled != null && polled.has("status")) return polled
        return JalrozaApi.get("/auth/pair/poll", body)
    }

    // A successful sign-in (code approved or email/password): register this TV
    // against the device cap, then enter the app. Over the cap shows the upsell.
    private suspend fun afterSignIn(a: Activity, st: PairState) {
        // Both the email form and an approved poll can reach here. The first caller wins, and
        // setting done also ends both polling loops on their next check.
        if (st.done) return; st.done = true
        // The limit flag is cleared before registering, so only the value left after this
        // registerDevice call counts, not one from an earlier call.
        val over = withContext(Dispatchers.IO) { JalrozaApi.lastLimit = false; JalrozaApi.registerDevice(a); JalrozaApi.lastLimit }
        // The activity may have closed during the network call, so nothing is drawn onto a
        // finished screen.
        if (!alive(a)) return
        // Over the cap, the token is cleared so the account does not stay signed in on this TV
        // while the upsell shows.
        if (over) { withContext(Dispatchers.IO) { JalrozaApi.token = "" }; showLimit(a); return }
        showMessage(a, "Signed in", "Opening Home...")
        // The 1.2 s pause keeps the message readable. Liveness is checked again because the
        // activity may close during it.
        delay(1200); if (alive(a)) a.finish()   // leave the sign-in screen
    }

    // ── states ──────────────────────────────────────────────────────────────

    private fun showMessage(a: Activity, title: String, body: String) {
        val root = centered(a)
        root.addView(label(a, title, 26f, jalrozaAccent(a), bold = true))
        root.addView(label(a, body, 15f, SUB).apply { setPadding(0, dp(a, 8), 0, 0) })
        a.setContentView(root)
    }

    private fun showLimit(a: Activity) {
        val root = centered(a)
        root.addView(label(a, "Upgrade to Premium to use this TV", 26f, TXT, bold = true))
        root.addView(label(a, "This account has reached its device limit. Premium covers more devices.",
            15f, SUB).apply { gravity = Gravity.CENTER; setPadding(0, dp(a, 10), 0, dp(a, 18)) })
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        // A new PairState is needed because the old one has done = true, which would stop the new
        // polling loop at once.
        val retry = btn(a, "Get a new code") { render(a, PairState(), false) }
        val another = btn(a, "Use another account") { render(a, PairState(), true) }
        row.addView(retry)
        row.addView(another.apply { layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(a, 10) } })
        root.addView(row)
        a.setContentView(root); retry.requestFocus()
    }
}
