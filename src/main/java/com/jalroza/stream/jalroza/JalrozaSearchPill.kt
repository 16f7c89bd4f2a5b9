package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView

/**
 * Styles the stock app-bar SearchView in place (null-safe) instead of
 * replacing/hiding it, so the widget and clicks keep working:
 * transparent accent-tinted perimeter around the plate, accent hint
 * text, a round orb behind the icon, and whole-bar tap-to-focus.
 */
internal object JalrozaSearchPill {
    /**
     * Rounds to the nearest pixel: 22 dp at density 2.75 is 60.5 + 0.5 = 61 px.
     */
    private fun dp(c: Context, v: Int) =
        (v * c.resources.displayMetrics.density + 0.5f).toInt()

    private fun child(sv: SearchView, name: String): View? {
        // Looks the id up in the app's own package; an unknown name gives id 0 and thus null, so
        // that styling step is skipped instead of failing.
        val id = sv.context.resources.getIdentifier(name, "id", sv.context.packageName)
        return if (id != 0) sv.findViewById(id) else null
    }

    fun style(sv: SearchView) {
        // Any exception from a missing view or failed cast is swallowed, leaving the SearchView
        // working but unstyled or partly styled.
        try {
            val c = sv.context
            // Drop the alpha byte so each colour below can OR in its own alpha; e.g. accent
            // 0xFFE50914 becomes 0x00E50914, and 0x8C000000 or that is 0x8CE50914.
            val rgb = jalrozaAccent(c) and 0x00FFFFFF
            sv.setIconifiedByDefault(false)
            sv.queryHint = "Search movies, shows, anime"

            // Translucent plate with just a thin accent-tinted perimeter.
            sv.background = GradientDrawable().apply {
                cornerRadius = dp(c, 22).toFloat()
                setColor(0x2E000000)                       // glass plate: translucent dark, not grey
                setStroke(dp(c, 1), 0x8C000000.toInt() or rgb)      // tinted perimeter
            }
            // Strip the stock grey inset plates so only ours shows.
            child(sv, "search_plate")?.background = null
            child(sv, "submit_area")?.background = null

            // Text: accent hint, white typed text with a soft shadow.
            (child(sv, "search_src_text") as? EditText)?.apply {
                setHintTextColor(0xD9000000.toInt() or rgb)
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 14f
                setShadowLayer(4f, 0f, 1f, 0x99000000.toInt())
            }

            // Magnifier sits in a round orb; tapping it opens the keyboard.
            (child(sv, "search_mag_icon") as? ImageView)?.apply {
                val sz = dp(c, 30)
                layoutParams?.let { lp ->
                    lp.width = sz
                    lp.height = sz
                    if (lp is LinearLayout.LayoutParams) {
                        lp.gravity = android.view.Gravity.CENTER_VERTICAL
                        lp.marginStart = dp(c, 4)
                        lp.marginEnd = dp(c, 6)
                    }
                    // Reassigning the params makes the view pick up the new size and margins.
                    layoutParams = lp
                }
                val pad = dp(c, 7)
                setPadding(pad, pad, pad, pad)
                scaleType = ImageView.ScaleType.FIT_CENTER
                val oval = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0x99C1121F.toInt())            // translucent red orb
                    setStroke(dp(c, 1), 0x66FF6B72)         // subtle rim
                }
                background = oval
                setOnClickListener { open(sv) }
            }

            // Whole bar opens the keyboard, not just the small magnifier.
            sv.setOnClickListener { open(sv) }
            sv.clearFocus()                                // start unfocused, keyboard closed
        } catch (_: Throwable) {}
    }

    fun open(sv: SearchView) {
        try {
            // With no text field there is nothing to focus or show the keyboard for.
            val t = child(sv, "search_src_text") as? EditText ?: return
            t.requestFocus()
            val imm = sv.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(t, InputMethodManager.SHOW_IMPLICIT)
        } catch (_: Throwable) {}
    }
}
