package com.jalroza.stream.jalroza

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jalroza Team Themes — client renderer.
 *
 * Parses a team-theme JSON object
 * ({ code, name, a, b, theme:{a,ta,b,bg,r,tile,edge,wm,nick,rk,ch,re} })
 * and provides helpers to colour chat nicknames, chips and bubbles.
 */
class JalrozaTeamTheme(
    val code: String,            // team code
    val name: String,            // team display name
    val a: Int,                  // accent (readability-boosted in parse)
    val b: Int,                  // edge colour (border/stripe)
    val ta: Int,                 // contrast text on the accent
    val bg: Int,                 // badge/background shade
    val nick: String,            // preferred fan nick
    val shape: String,           // bubble radius mini-spec, e.g. "12px"
    val tile: String,            // tile pattern id, default "dots"
    val edge: String,            // border style, default "stripe"
    val wm: String,              // watermark text
    val ranks: List<String>,
    val chants: List<String>,
    val reactions: List<String>,
    val themed: Boolean,         // false → no nested "theme" object was present
) {
    companion object {
        private const val DARK = -16053233 // #0B0C0F

        /** Parse "#RRGGBB" → ARGB int, returning [fb] on failure. */
        private fun col(s: String?, fb: Int): Int {
            return try {
                Color.parseColor(s ?: "")
            } catch (e: Exception) {
                fb
            }
        }

        private fun parseStringArray(a: JSONArray?): List<String> {
            val out = mutableListOf<String>()
            if (a != null) for (i in 0 until a.length()) out.add(a.optString(i))
            return out
        }

        /** Linear blend of two colours by [t]. Tiny, no deps. */
        fun mix(c1: Int, c2: Int, t: Float): Int {
            val r = (Color.red(c1) * (1 - t) + Color.red(c2) * t).toInt()
            val g = (Color.green(c1) * (1 - t) + Color.green(c2) * t).toInt()
            val b = (Color.blue(c1) * (1 - t) + Color.blue(c2) * t).toInt()
            // The channels are truncated, and the result is always opaque because alpha from
            // either input is dropped. For t in 0..1 each channel stays within 0..255.
            return Color.rgb(r, g, b)
        }

        /**
         * Lightness-safety: if the accent is near-black it would vanish on the
         * dark surface — lift it toward white.
         */
        private fun readable(c: Int): Int {
            val r = Color.red(c)
            val gg = Color.green(c)
            val b = Color.blue(c)
            val luma = 0.299f * r + 0.587f * gg + 0.114f * b
            // The cutoff is a luma of about 56 out of 255. For #0B0C0F the luma is about 12, so a
            // 45% blend toward white gives roughly (120, 121, 123).
            if (luma / 255f < 0.22f) return mix(c, Color.WHITE, 0.45f)
            return c
        }

        /**
         * Parse the server JSON. Colours come from the nested "theme" object
         * when present, else from the top-level "a"/"b" keys.
         */
        fun parse(o: JSONObject?, fallback: Int): JalrozaTeamTheme? {
            if (o == null) return null

            // Nested "theme" object (carries nick + extras), else the
            // top-level compact keys.
            val t = o.optJSONObject("theme")
            // optString returns "" rather than null for a missing key, so once a "theme" object
            // exists the top-level "a" and "b" are never read, and a missing nested colour takes
            // the fallback.
            val accent = readable(col(t?.optString("a") ?: o.optString("a"), fallback))
            val edgeC = col(t?.optString("b") ?: o.optString("b"), accent)
            val textC = col(t?.optString("ta") ?: "", Color.WHITE)
            // When no "bg" is given, the background is the accent blended 92% toward the dark
            // surface.
            val bgC = col(t?.optString("bg") ?: "", mix(accent, DARK, 0.92f))

            return JalrozaTeamTheme(
                code = o.optString("code"),
                name = o.optString("name"),
                a = accent,
                b = edgeC,
                ta = textC,
                bg = bgC,
                nick = t?.optString("nick") ?: "",
                shape = t?.optString("r") ?: "12px",
                tile = t?.optString("tile", "dots") ?: "dots",
                edge = t?.optString("edge", "stripe") ?: "stripe",
                wm = t?.optString("wm") ?: "",
                ranks =
                    parseStringArray(t?.optJSONArray("rk")),
                chants =
                    parseStringArray(t?.optJSONArray("ch")),
                reactions =
                    parseStringArray(t?.optJSONArray("re")),
                themed = t != null
            )
        }

        /** Main brand colour, or fallback when no theme. */
        fun main(t: JalrozaTeamTheme?, fb: Int): Int = t?.a ?: fb

        /** Readable foreground to use on top of the primary colour. */
        fun fg(t: JalrozaTeamTheme?, fb: Int): Int {
            if (t == null) return fb
            return mix(t.a, Color.WHITE, 0.35f)
        }

        /** Deep chip/box background. */
        fun chipBg(t: JalrozaTeamTheme?, fb: Int): Int {
            if (t == null) return fb
            return mix(t.a, DARK, 0.78f)
        }

        private fun radii(s: String, density: Float): FloatArray {
            val p =
                s.split(" ")
                    .mapNotNull { it.replace("px", "").trim().toFloatOrNull() }
            // Tokens that are not numbers are dropped before counting. An empty shape, three
            // values, or more than four values all fall back to 12 on every corner.
            val list: List<Float> = when (p.size) {
                1 -> listOf(p[0], p[0], p[0], p[0])
                // Two values follow the CSS pattern: the first applies to top-left and
                // bottom-right, the second to top-right and bottom-left.
                2 -> listOf(p[0], p[1], p[0], p[1])
                4 -> p
                else -> listOf(12f, 12f, 12f, 12f)
            }
            // Values are scaled by density even though they carry "px", so "12px" at density 2
            // gives 24.
            val px =
                list.map { it * density }
            // GradientDrawable order: topLeft, topRight, bottomRight, bottomLeft
            return floatArrayOf(px[0], px[0], px[1], px[1], px[2], px[2], px[3], px[3])
        }

        /**
         * A team-shaped chat bubble background: deep tint of the team colour,
         * a stronger edge stroke, and rounded corners from the server `shape`.
         */
        fun bubble(t: JalrozaTeamTheme?, density: Float, fb: Int): GradientDrawable {
            val ac = t?.a ?: fb
            return GradientDrawable().apply {
                setColor(mix(ac, DARK, 0.70f))
                // The stroke width is truncated and floored at 1, so density 2.75 gives 2.
                setStroke(maxOf(1, density.toInt()), ac)
                cornerRadii = radii(t?.shape ?: "12px", density)
            }
        }
    }
}
