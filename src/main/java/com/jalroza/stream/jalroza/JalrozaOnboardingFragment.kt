/*
 * Builds a step-by-step onboarding flow entirely in code. The fragment keeps one root FrameLayout,
 * and go(step) empties it and fills it with a new scrollable page for steps 2 to 5; step 6 or
 * higher removes the fragment and calls MainActivity.reloadHomeEvent(true). Theme picks are kept
 * in the fragment's picks list, which bubble taps change and the interests screen reads to derive
 * genres. Account submit, password reset, saving interests and sending the greeting are called
 * from coroutines in the view lifecycle scope, so they are cancelled when the view is destroyed.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalroza.stream.MainActivity
import com.jalroza.stream.R
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.launch

// ===================================================================
//  Shared onboarding layer: theme colours, fonts, easing curves,
//  gradient and blur helpers, and the theme bubble data.
// ===================================================================

internal fun obDisplay(ctx: Context, weight: Int): Typeface {
    // Bricolage Grotesque when it loads, else the default face. Numeric
    // weight on API 28+; below that, weights from 600 up fall back to bold.
    val base = dispBase ?: ((try { ResourcesCompat.getFont(ctx, R.font.bricolage_grotesque) }
        catch (_: Exception) { null }) ?: Typeface.DEFAULT).also { dispBase = it }
    // The base face is stored in dispBase after the first call, and so is the DEFAULT fallback, so
    // a failed font load is never retried. The false argument means non-italic.
    if (Build.VERSION.SDK_INT >= 28) return Typeface.create(base, weight, false)
    // For example, below API 28 weight 500 returns the plain base, while weights 600 and 800 both
    // return the same bold style.
    return if (weight >= 600) Typeface.create(base, Typeface.BOLD) else base
}
/**
 * These caches live at the top level, so they are shared by every fragment instance for the life
 * of the process.
 */
private var dispBase: Typeface? = null
private var monoBase: Typeface? = null
/**
 * Uses the same load-once pattern as obDisplay. DM Mono is used when it loads; otherwise MONOSPACE
 * is used and cached.
 */
private fun obMono(ctx: Context): Typeface = monoBase ?: ((try {
    ResourcesCompat.getFont(ctx, R.font.dm_mono_regular) } catch (_: Exception) { null }) ?: Typeface.MONOSPACE)
    .also { monoBase = it }
/** CSS `linear-gradient` on a rect: the line through the centre at deg. */
internal fun cssLinear(w: Float, h: Float, deg: Float, colors: IntArray, pos: FloatArray?): LinearGradient {
    // As in CSS, 0 degrees points up and 90 degrees points right, which is why dy is the negated
    // cosine. len is the gradient line's length that lets the end colours reach the corners. For
    // example, w=200, h=100 and deg=90 give dx=1, dy≈0 and len=200, so the gradient runs from
    // (0,50) to (200,50). With deg=0 it runs from (100,100) up to (100,0).
    val a = Math.toRadians(deg.toDouble())
    val dx = sin(a).toFloat(); val dy = -cos(a).toFloat()
    val len = abs(w * dx) + abs(h * dy)
    val cx = w / 2f; val cy = h / 2f
    return LinearGradient(cx - dx * len / 2f, cy - dy * len / 2f,
        cx + dx * len / 2f, cy + dy * len / 2f, colors, pos, Shader.TileMode.CLAMP)
}
/** Horizontal tilt, in degrees. */
private const val TILT_X = 58f
/** Blur only exists in RenderEffect (API 31+): on older systems blurs are
 *  skipped. A radius of 0.1 or less clears the effect. */
private fun blurEffect(v: View, px: Float) {
    // Both axes get the same radius. Below API 31 the call does nothing, so the view keeps
    // whatever it showed before.
    if (Build.VERSION.SDK_INT >= 31) v.setRenderEffect(
        if (px <= .1f) null else RenderEffect.createBlurEffect(px, px, Shader.TileMode.CLAMP))
}

/**
 * INK, TXT, MUTE and ERRC are internal so other files in the module can share them; the rest are
 * used only in this file.
 */
internal const val INK = 0xFF06060A.toInt()
private const val PANEL = 0xB8121218.toInt()
private const val LINE = 0x1FFFFFFF
internal const val TXT = 0xFFF4F1EA.toInt()
internal const val MUTE = 0xFF9A98A3.toInt()
private const val GOLD = 0xFFF2B33D.toInt()
private const val REDC = 0xFFE2483E.toInt()
internal const val ERRC = 0xFFFF6B6B.toInt()

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * These are cubic Bézier timing curves. SPRING rises quickly and then settles slowly, and it
 * drives only the bubble scale animation in toggleThemeBubble.
 */
internal val EASE = PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
private val SPRING = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)

/** Hue pairs, in degrees. */
private val HUES = arrayOf(
    intArrayOf(18, 340), intArrayOf(200, 260), intArrayOf(350, 20), intArrayOf(40, 10),
    intArrayOf(160, 200), intArrayOf(280, 320), intArrayOf(30, 50), intArrayOf(0, 350),
    intArrayOf(220, 190), intArrayOf(10, 30), intArrayOf(300, 260), intArrayOf(130, 170))

/** Theme bubbles: id, label, two layout numbers and the genres each one stands for. */
private val BUBBLES = listOf(
    Bub("movies", "Movies", 8, 6, listOf("Action", "Epic", "Sci-fi", "Thriller")),
    Bub("series", "Series", 110, 50, listOf("Drama", "Mystery", "Horror")),
    Bub("anime", "Anime", 20, 120, listOf("Anime")),
    Bub("live", "Live sports", 130, 170, listOf("Live")),
    Bub("bollywood", "Bollywood", 14, 200, listOf("Reality", "Biopic")),
    Bub("pakistani", "Pakistani dramas", 70, 255, listOf("Show", "Drama")),
    Bub("turkish", "Turkish epics", 10, 310, listOf("Epic")),
    Bub("kids", "Kids", 150, 330, listOf("Anime")))

/**
 * Onboarding, one screen per step: 2 account, 3 themes, 4 interests, 5 hello; 6 ends it.
 * A signed-in user starts at the themes.
 */
class JalrozaOnboardingFragment : Fragment() {
    // root is created in onCreateView and reused by every go call, so go must not run before
    // onCreateView.
    private lateinit var root: FrameLayout
    // Holds the keys of the picked theme bubbles in tap order. It outlives individual screens
    // because it is a fragment field, but it is not written to any saved state here.
    private val picks = ArrayList<String>()

    // toInt truncates the result. For example, 24 at density 2.625 gives 63.0, so 63 px.
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Making the root clickable lets it consume touches, so taps on empty areas do not reach
        // the views beneath the fragment.
        root = FrameLayout(requireContext()).apply { setBackgroundColor(INK); isClickable = true }
        // isBlank treats an empty token and an all-whitespace token as signed out.
        go(if (JalrozaApi.token.isBlank()) 2 else 3)
        // Back closes it to the app (from the account step signed out), as later runs' sign-in prompt closes.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { go(6) }
        return root
    }

    // Every step builds a new page and swaps it in. Anything held only in views, such as typed
    // text or chip alpha, is discarded on each step change, while picks survives.
    fun go(step: Int) {
        // Step 6 and any higher number end the flow here, whether reached from Skip, Back or the
        // last screen. commitAllowingStateLoss allows the removal to go ahead even after the
        // activity has saved its state.
        if (step >= 6) { parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss(); MainActivity.reloadHomeEvent(true); return }
        val page = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(40), dp(24), dp(24))
        }
        // The else branch catches 5 and every other value below 6 that is not 2, 3 or 4; go(1),
        // for example, also shows the hello screen.
        when (step) {
            2 -> accountScreen(page)
            3 -> themeScreen(page)
            4 -> interestsScreen(page)
            else -> helloScreen(page)
        }
        // The new page is fully built before the old views are removed. isFillViewport stretches
        // short pages to the screen height.
        root.removeAllViews()
        root.addView(ScrollView(requireContext()).apply { isFillViewport = true; addView(page) }, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    /** A sign-up with the email's name part as the account name; null when signed in, else the message. */
    suspend fun register(email: String, password: String): String? =
        JalrozaLoginDialog.register(email.substringBefore("@"), email, password, password)

    private fun text(s: String, sp: Float, c: Int, face: Typeface = Typeface.DEFAULT) = TextView(requireContext()).apply {
        text = s; textSize = sp; setTextColor(c); typeface = face; setPadding(0, dp(6), 0, dp(6))
    }
    private fun title(page: LinearLayout, s: String) = page.addView(text(s, 30f, TXT, obDisplay(requireContext(), 800)))
    // Each field gets its own background drawable with a 14 dp corner radius and a 1 dp border,
    // plus a 10 dp gap above it.
    private fun input(hint: String, type: Int) = EditText(requireContext()).apply {
        this.hint = hint; inputType = type; setTextColor(TXT); setHintTextColor(MUTE); textSize = 15f
        background = GradientDrawable().apply { setColor(PANEL); cornerRadius = dp(14).toFloat(); setStroke(dp(1), LINE) }
        setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(10) }
    }
    // The button passes itself to the handler, so the handler can disable it or change its label
    // without holding a separate reference.
    private fun cta(page: LinearLayout, label: String, click: (Cta) -> Unit) = Cta(requireContext()).apply {
        text = label; paintWith(GOLD, INK); setPadding(0, dp(16), 0, dp(16)); setOnClickListener { click(this) }
        page.addView(this, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(18) })
    }
    private fun link(page: LinearLayout, s: String, click: () -> Unit) =
        text(s, 13f, GOLD, obMono(requireContext())).apply { setOnClickListener { click() }; page.addView(this) }

    private fun accountScreen(page: LinearLayout) {
        // The create flag is shared by mode() and the submit handler, and the screen always opens
        // in create-account mode.
        var create = true
        val head = text("", 30f, TXT, obDisplay(requireContext(), 800)); page.addView(head)
        val email = input("you@example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val pass = input("Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        page.addView(email); page.addView(pass)
        val hint = text("", 13f, MUTE); page.addView(hint)
        // A mutable box is used because finishAccountSubmit receives the box itself, not a copy of
        // its value. A second tap returns early while the flag is set.
        val busy = Ref.BooleanRef()
        // The button label is left blank here because mode() fills it in.
        val go = cta(page, "") { b ->
            if (busy.element) return@cta
            busy.element = true; b.isEnabled = false; b.text = "Please wait..."
            // The label is taken from the mode at the moment of the tap and handed to
            // finishAccountSubmit.
            val label = if (create) "Create account" else "Log in"
            // The application context outlives the fragment, so the submit work does not depend on
            // the fragment's own context.
            val app = requireContext().applicationContext
            viewLifecycleOwner.lifecycleScope.launch {
                // The email is trimmed but the password is passed exactly as typed.
                finishAccountSubmit(this@JalrozaOnboardingFragment, busy, b, label, hint, create,
                    email.text.toString().trim(), pass.text.toString(), app)
            }
        }
        // Declared before use because mode() refers to swap, which is assigned at the link call
        // below. That assignment must run before the first mode() call.
        lateinit var swap: TextView
        val forgot = link(page, "Forgot password?") {
            // The hint is set to "Sending..." at once, and requestPasswordReset receives the hint
            // view for whatever follows.
            hint.text = "Sending..."
            viewLifecycleOwner.lifecycleScope.launch { requestPasswordReset(this@JalrozaOnboardingFragment, hint, email.text.toString().trim()) }
        }
        // Each switch also clears the hint, so a message left over from one mode never shows in
        // the other.
        fun mode() {
            head.text = if (create) "Make it yours" else "Welcome back"
            go.text = if (create) "Create account" else "Log in"
            swap.text = if (create) "I already have an account" else "I'm new here"
            forgot.visibility = if (create) View.GONE else View.VISIBLE
            hint.text = ""
        }
        swap = link(page, "") { create = !create; mode() }
        mode()
    }

    private fun themeScreen(page: LinearLayout) {
        val ctx = requireContext()
        title(page, "What do you watch?")
        val count = text("Pick one or more", 13f, MUTE, obMono(ctx)); page.addView(count)
        val field = FrameLayout(ctx)
        val cta = Cta(ctx)
        // ThemeBubbleTap receives the count label, picks and the Continue button, and it is
        // invoked with the tapped bubble.
        val pick = ThemeBubbleTap(count, this, ctx, picks, cta)
        BUBBLES.forEachIndexed { i, b ->
            val (h1, h2) = HUES[i % HUES.size].let { Color.HSVToColor(floatArrayOf(it[0].toFloat(), .7f, .85f)) to Color.HSVToColor(floatArrayOf(it[1].toFloat(), .7f, .55f)) }
            val bubble = LinearLayout(ctx).apply {
                // The tag carries the key that toggleThemeBubble reads back. The starting alpha
                // reflects picks, so bubbles that are already picked appear full strength when the
                // screen is built.
                tag = b.key; gravity = Gravity.CENTER; alpha = if (b.key in picks) 1f else .55f
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(h1, h2)).apply { cornerRadius = dp(40).toFloat() }
                setPadding(dp(18), dp(12), dp(18), dp(12))
                addView(text(b.label, 15f, TXT, obDisplay(ctx, 700)))
                setOnClickListener { pick(this) }
            }
            // The bubble's two numbers become its left and top margins in dp. Bub("live", ...),
            // for example, is placed 130 dp from the left and 170 dp down inside the 400 dp field.
            field.addView(bubble, FrameLayout.LayoutParams(WRAP, WRAP).apply { leftMargin = dp(b.x); topMargin = dp(b.y) })
        }
        page.addView(field, LinearLayout.LayoutParams(MATCH, dp(400)))
        cta.text = "Continue"; cta.paintWith(GOLD, INK); cta.setPadding(0, dp(16), 0, dp(16))
        // Continue starts disabled when nothing is picked; after that, toggleThemeBubble keeps its
        // enabled state in step with the list.
        cta.isEnabled = picks.isNotEmpty(); cta.setOnClickListener { go(4) }
        page.addView(cta, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(18) })
    }

    private fun interestsScreen(page: LinearLayout) {
        title(page, "Your interests")
        page.addView(text("Tap to leave one out", 13f, MUTE, obMono(requireContext())))
        // Genres are gathered in BUBBLES order, not tap order, and duplicates are dropped. Picking
        // series and pakistani, for example, gives Drama, Mystery, Horror, Show, with Drama
        // appearing once.
        val chosen = BUBBLES.filter { it.key in picks }.flatMap { it.genres }.distinct().toMutableList()
        for (g in chosen.toList()) page.addView(text(g, 17f, TXT, obDisplay(requireContext(), 600)).apply {
            // remove returns false when the genre is absent, and only then is it added back. A
            // genre added back goes to the end, so the saved order can differ from the order
            // shown.
            setOnClickListener { if (!chosen.remove(g)) chosen.add(g); alpha = if (g in chosen) 1f else .4f }
        })
        cta(page, "Save") { b ->
            b.isEnabled = false
            // isAdded is checked after saving because the fragment may have been removed while
            // saveInterests ran. The Save button is never re-enabled here.
            viewLifecycleOwner.lifecycleScope.launch { saveInterests(this@JalrozaOnboardingFragment, chosen.toList()); if (isAdded) go(5) }
        }
    }

    private fun helloScreen(page: LinearLayout) {
        title(page, "Say hello")
        page.addView(text("Your first message in the lounge", 13f, MUTE, obMono(requireContext())))
        // The field starts filled with the same text as its hint, so Send works without typing
        // anything.
        val body = input("Hi everyone!", InputType.TYPE_CLASS_TEXT).apply { setText("Hi everyone!") }
        page.addView(body)
        cta(page, "Send") { b ->
            b.isEnabled = false
            // A fresh UUID is made on each tap. Because the button is disabled right away, one
            // screen sends at most one id.
            viewLifecycleOwner.lifecycleScope.launch { sendHelloMessage(this@JalrozaOnboardingFragment, body.text.toString().trim(), UUID.randomUUID().toString()) }
        }
        link(page, "Skip") { go(6) }
    }
}

/** A tap on a theme bubble: picks or drops its key, then updates the count and the Continue button. */
internal fun toggleThemeBubble(view: TextView, fragment: JalrozaOnboardingFragment, context: Context, list: ArrayList<String>, cta: Cta, bubble: LinearLayout) {
    // Taps that arrive after the fragment is detached change nothing.
    if (!fragment.isAdded) return
    // The tag set in themeScreen is always a String key.
    val key = bubble.tag as String
    // If the key was present, remove succeeds and the && short-circuits, so on is false. If it was
    // absent, add runs and returns true, so on is true. Each tap therefore flips one key exactly
    // once.
    val on = !list.remove(key) && list.add(key)
    bubble.alpha = if (on) 1f else .55f
    bubble.animate().scaleX(if (on) 1.08f else 1f).scaleY(if (on) 1.08f else 1f).setInterpolator(SPRING).setDuration(300).start()
    // For example, two picks show "2 picked", and clearing every pick restores the original
    // prompt.
    view.text = if (list.isEmpty()) "Pick one or more" else "${list.size} picked"
    cta.isEnabled = list.isNotEmpty()
}
