/*
 * Builds a sign-in / sign-up screen entirely in code, over a tilted poster backdrop that fades
 * into the page background. onCreate resolves theme colors first, then stacks the backdrop, a fade
 * gradient and a scrollable page with a brand row, hero text and a form card. The single signup
 * flag, set only through setMode, decides which fields, labels and tab highlights show, and both
 * submit and the busy flag read it. Submitting validates locally, runs the network call on an IO
 * coroutine, then switches to Main to show an error or close the screen. On TV, onCreate hands off
 * to JalrozaTvSignIn before any views are built.
 */
package com.jalroza.stream.jalroza

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils

import com.jalroza.stream.CommonActivity
import com.jalroza.stream.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sign in / sign up screen, drawn over a tilted poster wall backdrop. */
class JalrozaAuthActivity : AppCompatActivity() {

    // ── theme ──
    private var bg = 0
    /**
     * These colors stay 0 (fully transparent) until initTheme assigns them, so initTheme must run
     * before any view is built.
     */
    private var cField = 0
    private var cStroke = 0
    private var cText = 0
    private var cGray = 0
    private var cHint = 0
    private var red = 0
    private var gold = 0
    private var cOnAccent = 0
    /**
     * Near-black used as text color on gold fills, such as the main button and the active tab.
     */
    private val ink = 0xFF0D0A09.toInt()
    private val soft = 0xFFE9DCCB.toInt()
    private val errC = Color.parseColor("#FF6B6B")

    /**
     * Multiplies by screen density and truncates, e.g. at density 2.75, dp(14) = 38.5 → 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Looks up a theme attribute, following references, and returns its raw data (the color value
     * for color attributes), or def when the theme lacks the attribute.
     */
    private fun attr(attrId: Int, def: Int): Int {
        val tv = TypedValue()
        return if (theme.resolveAttribute(attrId, tv, true)) tv.data else def
    }
    private fun initTheme() {
        bg = attr(R.attr.primaryBlackBackground, Color.parseColor("#0B0B0F"))
        // White at alpha 0x0D (about 5%) for field fills; cStroke below uses alpha 0x1F (about
        // 12%) for hairline borders.
        cField = 0x0DFFFFFF
        cText = 0xFFFFFFFF.toInt()
        cGray = Color.parseColor("#9A9BA6")
        cHint = Color.parseColor("#6D6E78")
        cStroke = 0x1FFFFFFF
        red = 0xFFD6262F.toInt()
        gold = jalrozaAccent(this)
        cOnAccent = ink
    }

    // ── view refs ──
    private lateinit var tabLogin: TextView; private lateinit var tabSignup: TextView
    private lateinit var kickT: TextView; private lateinit var perkT: TextView
    private lateinit var heroT: TextView
    private lateinit var nameG: LinearLayout; private lateinit var pass2G: LinearLayout
    private lateinit var forgotT: TextView
    private lateinit var nameF: EditText; private lateinit var emailF: EditText
    private lateinit var passF: EditText; private lateinit var pass2F: EditText
    private lateinit var errT: TextView; private lateinit var mainBtn: TextView
    /**
     * busy blocks a second submit while a request is in flight; signup mirrors the selected tab.
     */
    private var busy = false
    private var signup = false

    /**
     * A stroke of 0 means no border, so a fully transparent border color cannot be requested here.
     */
    private fun box(fill: Int, radius: Int, stroke: Int = 0) = GradientDrawable().apply {
        setColor(fill); cornerRadius = dp(radius).toFloat()
        if (stroke != 0) setStroke(dp(1), stroke)
    }
    /**
     * A 100dp radius exceeds half the height of these controls, so the ends render fully rounded.
     */
    private fun pill(fill: Int, stroke: Int) = box(fill, 100, stroke)

    // custom fonts
    private fun font(res: Int, fb: Typeface) =
        try { ResourcesCompat.getFont(this, res) ?: fb } catch (e: Exception) { fb }
    /**
     * On API 28+ the weight can be set numerically (800); older versions only offer the BOLD
     * style.
     */
    private fun dispFace(): Typeface {   // Bricolage heavy: headings, wordmark
        val f = font(R.font.bricolage_grotesque, Typeface.DEFAULT_BOLD)
        return if (Build.VERSION.SDK_INT >= 28) Typeface.create(f, 800, false) else Typeface.create(f, Typeface.BOLD)
    }
    /**
     * Like font() above, this falls back to the given typeface when the resource is null or
     * loading throws.
     */
    private fun mono() = font(R.font.dm_mono_regular, Typeface.MONOSPACE)
    /**
     * True only when the system animator duration scale is exactly 0 (animations turned off); the
     * default of 1f covers an unset value, and any exception counts as motion allowed.
     */
    private fun reduceMotion() = try {
        Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    } catch (e: Exception) { false }

    /**
     * StateListDrawable picks the first matching entry, so the focused state must precede the
     * empty catch-all, or the gold focus border would never show.
     */
    private fun fieldBg() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), box(cField, 14, gold))
        addState(intArrayOf(), box(cField, 14, cStroke))
    }
    /**
     * Typeface is set after inputType because a password input type switches the EditText to a
     * monospace face.
     */
    private fun input(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint; inputType = type; typeface = Typeface.DEFAULT
        setTextColor(cText); setHintTextColor(cHint); textSize = 15f
        background = fieldBg(); setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    /**
     * Wraps a small letter-spaced label above the given view so setMode can hide label and field
     * together.
     */
    private fun group(label: String, v: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(this@JalrozaAuthActivity).apply {
            text = label; setTextColor(cGray); textSize = 10f
            typeface = mono(); letterSpacing = 0.18f
            setPadding(dp(4), dp(10), dp(4), dp(5))
        })
        addView(v, LinearLayout.LayoutParams(-1, -2))
    }

    /** password input + show toggle inside the field */
    private fun pwBox(f: EditText) = FrameLayout(this).apply {
        // The 64dp right padding keeps typed text from running under the SHOW/HIDE toggle laid
        // over the field's end.
        f.setPadding(dp(14), dp(12), dp(64), dp(12))
        addView(f, FrameLayout.LayoutParams(-1, -2))
        // Each pwBox call captures its own open flag, so the two password fields toggle
        // independently.
        var open = false
        addView(TextView(this@JalrozaAuthActivity).apply {
            text = "SHOW"; setTextColor(gold); textSize = 10f; typeface = mono()
            letterSpacing = 0.12f; gravity = Gravity.CENTER
            setPadding(dp(14), 0, dp(14), 0)
            setOnClickListener {
                open = !open
                f.inputType = if (open) (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                              else (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                // Changing inputType to a password variation resets the typeface to monospace, so
                // it is restored after every toggle.
                f.typeface = Typeface.DEFAULT
                // Puts the cursor back at the end of the text after the input type changes.
                f.setSelection(f.text.length)
                text = if (open) "HIDE" else "SHOW"
            }
        }, FrameLayout.LayoutParams(-2, -1, Gravity.CENTER_VERTICAL or Gravity.END))
    }

    // ── poster wall, tilted over bg ──
    private fun wall(w: Int, h: Int): View {
        // The wall is 2.1× screen width and 0.9× height, split into six columns with five gaps,
        // e.g. w = 1080 px at density 3 gives ww = 2268, gap = 24, tileW = (2268 − 120) / 6 = 358,
        // tileH = 537.
        val ww = (w * 2.1f).toInt(); val wh = (h * 0.9f).toInt()
        val gap = dp(8); val tileW = (ww - gap * 5) / 6; val tileH = (tileW * 1.5f).toInt()
        val frame = FrameLayout(this)
        try {
            frame.addView(PosterWall(this, tileW, tileH, gap,
                longArrayOf(46000, 60000, 38000, 60000, 46000, 38000)).apply {
                still = reduceMotion()
            }, FrameLayout.LayoutParams(ww, wh))
        } catch (_: Exception) {}  // the wall is optional; on failure the frame stays empty
        return frame.apply {
            layoutParams = FrameLayout.LayoutParams(ww, wh).apply {
                // Negative margins shift the oversized frame left by 0.55w and up by 0.18h (−594
                // and −345 px on a 1080×1920 screen) so the tilted wall overhangs the screen
                // edges.
                leftMargin = -(w * 0.55f).toInt(); topMargin = -(h * 0.18f).toInt()
            }
            // Rotating about the frame's centre keeps the tilt symmetric; the camera distance
            // scales with density so the rotationX perspective looks alike across screens.
            pivotX = ww / 2f; pivotY = wh / 2f
            cameraDistance = resources.displayMetrics.density * 800f
            rotationX = 16f; rotation = -8f
            alpha = 0.6f
        }
    }

    /**
     * bg with alpha from a 0–1 fraction, e.g. 0.25 × 255 = 63.75 → alpha 63.
     */
    private fun fadeC(a: Float) = ColorUtils.setAlphaComponent(bg, (a * 255).toInt())

    /** "LINE ONE\nLINE TWO": second line gold. */
    private fun hero(a: String, b: String) {
        // The span starts right after the newline, e.g. "PICK UP\n" is 8 chars, so gold covers
        // index 8 to the end, which is only the second line.
        heroT.text = SpannableStringBuilder(a.uppercase()).append("\n").let { sp ->
            val s = sp.length; sp.append(b.uppercase())
            sp.setSpan(ForegroundColorSpan(gold), s, sp.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sp
        }
    }

    // ── lifecycle ──
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CommonActivity.loadThemes(this)
        initTheme()
        window.statusBarColor = bg; window.navigationBarColor = bg
        // Read before the TV branch; it only changes the exit button's label.
        val first = intent.getBooleanExtra("first", false)
        // Returns before setContentView, so on TV the lateinit views are never assigned and
        // nothing below, setMode included, may run.
        if (JalrozaTvSignIn.isTv()) { JalrozaTvSignIn.show(this); return }

        val dm = resources.displayMetrics
        val root = FrameLayout(this).apply { setBackgroundColor(bg) }
        root.addView(wall(dm.widthPixels, dm.heightPixels))
        // gradient fade: posters show through at the top, then dissolve into flat bg for the form
        root.addView(View(this).apply {
            // Five evenly spaced stops: 25% alpha at the top, 60% at a quarter down, and opaque bg
            // from halfway, so posters are hidden below mid-screen.
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(fadeC(0.25f), fadeC(0.6f), bg, bg, bg))
        }, FrameLayout.LayoutParams(-1, -1))

        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(20))
            layoutParams = ViewGroup.LayoutParams(-1, -1)
        }

        // brand
        page.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(this@JalrozaAuthActivity).apply {
                setImageResource(R.drawable.bootsplash_logo)
            }, LinearLayout.LayoutParams(dp(30), dp(30)))
            addView(TextView(this@JalrozaAuthActivity).apply {
                text = "JALROZA"; setTextColor(cText); textSize = 14f
                typeface = dispFace(); letterSpacing = 0.22f
                setPadding(dp(8), 0, 0, 0)
            })
        })

        // hero
        kickT = TextView(this).apply {
            setTextColor(gold); textSize = 11f; typeface = mono(); letterSpacing = 0.2f
            setPadding(0, dp(56), 0, 0)
        }
        page.addView(kickT)
        heroT = TextView(this).apply {
            setTextColor(cText); textSize = 38f; typeface = dispFace()
            setLineSpacing(0f, 0.9f); setPadding(0, dp(6), 0, dp(10))
        }
        // variable heavy + condensed
        if (Build.VERSION.SDK_INT >= 26)
            // setFontVariationSettings exists only from API 26 and only affects a variable font.
            heroT.fontVariationSettings = "'wght' 800, 'wdth' 78"
        page.addView(heroT)
        page.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@JalrozaAuthActivity).apply {
                text = "● LIVE"; setTextColor(0xFFFFFFFF.toInt()); textSize = 10f
                typeface = mono(); background = box(red, 4)
                setPadding(dp(6), dp(2), dp(6), dp(2))
            })
            perkT = TextView(this@JalrozaAuthActivity).apply {
                setTextColor(soft); textSize = 10f; typeface = mono(); letterSpacing = 0.1f
                setPadding(dp(8), 0, 0, 0)
            }
            addView(perkT)
        })

        // A zero-height spacer with weight 1 takes the leftover height; it can only push the card
        // down because the ScrollView fills the viewport.
        page.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))  // pushes card down

        // card: translucent panel over the backdrop
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Fill is ink at alpha 0xDB (about 86%); the border keeps gold's RGB but forces alpha
            // 0x61 (about 38%).
            background = box(0xDB0D0A09.toInt(), 20, (gold and 0xFFFFFF) or 0x61000000)
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        // segmented tabs
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; background = pill(0, cStroke)
            setPadding(dp(3), dp(3), dp(3), dp(3))
            // Both tabs must be assigned here, since setMode at the end of onCreate restyles them.
            tabLogin = tab("Log in") { setMode(false) }
            tabSignup = tab("Sign up") { setMode(true) }
            addView(tabLogin); addView(tabSignup)
        }, LinearLayout.LayoutParams(-1, -2))

        nameF = input("Your name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        emailF = input("you@example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        passF = input("Your password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        pass2F = input("Type it again", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Name and confirm-password groups are kept so setMode can hide them with their labels in
        // login mode.
        nameG = group("NAME", nameF); card.addView(nameG)
        card.addView(group("EMAIL", emailF))
        card.addView(group("PASSWORD", pwBox(passF)))
        pass2G = group("CONFIRM PASSWORD", pwBox(pass2F)); card.addView(pass2G)

        // errT doubles as a neutral status line for forgot(), which turns it gray, so every error
        // path resets the color to errC first.
        errT = TextView(this).apply { setTextColor(errC); textSize = 12.5f; setPadding(dp(4), dp(8), dp(4), 0) }
        card.addView(errT)

        mainBtn = TextView(this).apply {
            gravity = Gravity.CENTER; setTextColor(ink); textSize = 16f
            typeface = Typeface.DEFAULT_BOLD; background = pill(gold, 0)
            setPadding(0, dp(14), 0, dp(14))
            setOnClickListener { submit() }
        }
        card.addView(mainBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(12), 0, 0)
            forgotT = TextView(this@JalrozaAuthActivity).apply {
                text = "Forgot password?"; setTextColor(gold); textSize = 13f
                typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(6), 0, dp(6))
                setOnClickListener { forgot() }
            }
            addView(forgotT)
            addView(View(this@JalrozaAuthActivity), LinearLayout.LayoutParams(0, 1, 1f))
            // exit without signing in
            addView(TextView(this@JalrozaAuthActivity).apply {
                // Closes the screen without signing in; the label differs only by the "first"
                // extra.
                text = if (first) "Skip for now" else "Not now"; setTextColor(soft)
                textSize = 12.5f; background = pill(0, 0x29FFFFFF)
                setPadding(dp(14), dp(7), dp(14), dp(7))
                setOnClickListener { finish() }
            })
        }, LinearLayout.LayoutParams(-1, -2))

        page.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(24) })

        // isFillViewport stretches the page to at least the screen height; taller content, such as
        // with the keyboard open, scrolls instead.
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(page) },
            FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        // Runs last because it touches every lateinit view; it also fills the hero, kicker, perk
        // and button texts, which are empty until then.
        setMode(false)
    }

    /**
     * Zero width with weight 1 makes both tabs share the pill equally.
     */
    private fun tab(txt: String, action: () -> Unit) = TextView(this).apply {
        text = txt; gravity = Gravity.CENTER; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(9), 0, dp(9))
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        setOnClickListener { action() }
    }

    /**
     * GONE removes the hidden groups from layout, so the card shrinks in login mode; any shown
     * error is cleared on every switch.
     */
    private fun setMode(s: Boolean) {
        signup = s; errT.text = ""; errT.setTextColor(errC)
        nameG.visibility = if (s) View.VISIBLE else View.GONE
        pass2G.visibility = if (s) View.VISIBLE else View.GONE
        forgotT.visibility = if (s) View.GONE else View.VISIBLE
        kickT.text = if (s) "JOIN JALROZA" else "WELCOME BACK"
        if (s) hero("Your seat", "is waiting")
        else hero("Pick up", "where you left off")
        perkT.text = if (s) "FREE TO JOIN · HD ON US" else "MOVIES · SERIES · WATCH TOGETHER"
        mainBtn.text = if (s) "Create account" else "Log in"
        // The active tab gets a gold pill with ink text; the inactive one has no background and
        // gray text.
        tabLogin.background = if (s) null else pill(gold, 0)
        tabSignup.background = if (s) pill(gold, 0) else null
        tabLogin.setTextColor(if (s) cGray else ink)
        tabSignup.setTextColor(if (s) ink else cGray)
    }

    private fun setBusy(v: Boolean) {
        busy = v; mainBtn.alpha = if (v) 0.6f else 1f
        // While not busy the label is rebuilt from the current mode, so it matches whichever tab
        // is selected.
        mainBtn.text = if (v) "Please wait..." else if (signup) "Create account" else "Log in"
    }

    private fun submit() {
        // Ignores taps while a request is running.
        if (busy) return
        errT.setTextColor(errC)
        val name = nameF.text.toString().trim(); val email = emailF.text.toString().trim()
        val pass = passF.text.toString(); val p2 = pass2F.text.toString()
        // Checks run in order and the first failure wins, e.g. sign-up with an empty name and
        // empty email shows only "Enter your name". Passwords are not trimmed, but a password of
        // only spaces still fails isBlank.
        if (signup && name.isBlank()) { errT.text = "Enter your name"; return }
        if (email.isBlank() || pass.isBlank()) { errT.text = "Enter your email and password"; return }
        if (signup && pass != p2) { errT.text = "Passwords do not match"; return }
        errT.text = ""; setBusy(true)
        // The network call runs on the IO dispatcher; UI updates wait for the switch back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val err = if (signup) register(name, email, pass, p2) else JalrozaApi.login(email, pass)
            // Device registration happens only after a successful login or registration, still off
            // the main thread.
            if (err == null) JalrozaApi.registerDevice(this@JalrozaAuthActivity)
            withContext(Dispatchers.Main) {
                setBusy(false)
                if (err == null) {
                    Toast.makeText(this@JalrozaAuthActivity, "You are signed in", Toast.LENGTH_LONG).show()
                    // On success the gate's retry runs before the screen closes.
                    JalrozaAuthGate.runRetry(); finish()
                } else errT.text = err
            }
        }
    }

    private fun forgot() {
        val email = emailF.text.toString().trim()
        // A blank email stops here with an error-colored message; otherwise a gray status shows
        // while the request runs.
        if (email.isBlank()) { errT.setTextColor(errC); errT.text = "Enter your email above first"; return }
        errT.setTextColor(cGray); errT.text = "Sending..."
        CoroutineScope(Dispatchers.IO).launch {
            val r = JalrozaApi.post("/auth/forgot-password", mapOf("email" to email))
            withContext(Dispatchers.Main) {
                // A null response reads as "Network error"; a response without a message gets the
                // generic reset notice.
                errT.text = r?.optString("message", "If that email exists, a reset link was sent")
                           ?: "Network error"
            }
        }
    }

    /** Returns null on success (token stored), otherwise the error message. */
    private suspend fun register(name: String, email: String, pass: String, p2: String): String? {
        val r = JalrozaApi.post("/auth/register", mapOf("name" to name, "email" to email,
            "password" to pass, "password_confirmation" to p2)) ?: return "Network error"
        // A JSON null token would read as the text "null" through optString, so it is mapped to ""
        // first.
        val tok = if (r.isNull("token")) "" else r.optString("token")
        if (tok.isNotBlank()) { JalrozaApi.token = tok; return null }
        // Shows the first message of the first key the iterator yields, e.g.
        // {"errors":{"email":["taken"]}} → "taken"; keys() is called twice, and each fresh
        // iterator starts at that same first key.
        r.optJSONObject("errors")?.let { e ->
            if (e.keys().hasNext()) {
                e.optJSONArray(e.keys().next())?.optString(0)?.let { if (it.isNotBlank()) return it }
            }
        }
        // Falls back to the server's message, or "Sign up failed" when it has none.
        return r.optString("message", "Sign up failed")
    }

    companion object {
        /**
         * Starts this screen; first only swaps the exit label to "Skip for now".
         */
        fun open(a: Activity, first: Boolean = false) =
            a.startActivity(Intent(a, JalrozaAuthActivity::class.java)
                .putExtra("first", first))
    }
}
