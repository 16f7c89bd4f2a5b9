package com.jalroza.stream.jalroza

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView

import org.json.JSONObject

/**
 * Name styling: font, flat colour and glow for a username, read from the
 * name style JSON; anything unparseable or empty degrades to the plain
 * render.
 */
internal object NameStyle {

    /**
     * Unknown font names fall back to default bold.
     */
    fun face(font: String): Typeface = when (font) {
        "serif_italic" -> Typeface.create("serif", Typeface.BOLD_ITALIC)
        "mono" -> Typeface.create("monospace", Typeface.BOLD)
        "condensed" -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
        "script" -> Typeface.create("cursive", Typeface.BOLD)
        "black_italic" -> Typeface.create("sans-serif-black", Typeface.ITALIC)
        else -> Typeface.DEFAULT_BOLD
    }

    /**
     * A missing, empty, "null" or unparseable value gives 0, which apply treats as unset, so a
     * fully transparent colour cannot be chosen.
     */
    private fun col(o: JSONObject, k: String): Int {
        val s = o.optString(k, "")
        if (s.isEmpty() || s == "null") return 0
        return try { Color.parseColor(s) } catch (_: Exception) { 0 }
    }

    /**
     * Bad JSON keeps the defaults: bold font, no glow, text colour unchanged.
     */
    fun apply(tv: TextView, json: String, lightPill: Boolean) {
        var font = ""; var glow = 0; var base = 0
        if (json.isNotEmpty()) try {
            val o = JSONObject(json)
            font = o.optString("font", "")
            base = col(o, "color")
            glow = col(o, "glow")
        } catch (_: Exception) {}
        tv.typeface = if (font.isEmpty() || font == "null") Typeface.DEFAULT_BOLD
        else face(font)
        // Glow is drawn on dark pills only.
        tv.setShadowLayer(
            if (!lightPill && glow != 0) 8f * tv.resources.displayMetrics.density
            else 0f, 0f, 0f, if (!lightPill && glow != 0) glow else Color.TRANSPARENT
        )
        // A chosen flat colour replaces the text colour on dark pills.
        if (!lightPill && base != 0) tv.setTextColor(base)
        // Gets the raw JSON even when parsing above failed.
        LoungeCinema.nameFx(tv, json, lightPill)
    }

}
