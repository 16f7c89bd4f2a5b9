/*
 * Maps a cosmetic's JSON description to a rarity tier from 0 to 3, and gives each tier a label and
 * a colour. Each kind-specific classifier parses the JSON and checks three sources in order: an
 * explicit rarity field, then a price band, then kind-specific keys such as style, font, glow or
 * image. of() picks the classifier from the kind string, and unknown kinds are COMMON.
 */
package com.jalroza.stream.jalroza

import org.json.JSONObject

/** Rarity tiers for cosmetics. */
object LoungeRarity {
    const val COMMON = 0
    const val RARE = 1
    const val EPIC = 2
    const val LEGENDARY = 3

    /** An explicit `rarity` field on the cosmetic always wins. -1 = defer to the heuristic. */
    private fun forced(o: JSONObject?): Int = when (o?.optString("rarity", "")?.lowercase()) {
        "common" -> COMMON
        "rare" -> RARE
        "epic" -> EPIC
        "legendary" -> LEGENDARY
        else -> -1
    }

    /** Cost-based fallback for any cosmetic with no explicit tier. -1 = no price. */
    private fun byPrice(o: JSONObject?): Int = when (val p = o?.optInt("price", 0) ?: 0) {
        in Int.MIN_VALUE..0 -> -1
        in 1..39 -> RARE
        in 40..149 -> EPIC
        else -> LEGENDARY
    }
    /**
     * Any value outside 1..3 is labelled COMMON.
     */
    fun label(t: Int) = when (t) { LEGENDARY -> "LEGENDARY"; EPIC -> "EPIC"; RARE -> "RARE"; else -> "COMMON" }
    /**
     * COMMON and any unknown tier return 0, which is a fully transparent colour. LEGENDARY uses
     * the gold colour supplied by the caller.
     */
    fun color(t: Int, gold: Int) = when (t) {
        LEGENDARY -> gold
        EPIC -> 0xFFA855F7.toInt()
        RARE -> 0xFF3B82F6.toInt()
        else -> 0
    }

    fun bubble(json: String): Int {
        // Unparseable JSON gives null here. forced and byPrice then both return -1, so the style
        // check sees "" and returns COMMON.
        val j = try { JSONObject(json) } catch (_: Exception) { null }
        forced(j).let { if (it >= 0) return it }
        byPrice(j).let { if (it >= 0) return it }
        // This is reached only when there is no explicit rarity and no positive price. For
        // example, {"price":50,"style":"glass"} already returned EPIC from the price band.
        return when (j?.optString("style", "") ?: "") {
            "foil", "glitch" -> LEGENDARY
            "prime" -> LEGENDARY
            "aurora", "neon" -> EPIC
            "flow" -> RARE
            "comic" -> RARE
            "glass", "classic", "" -> COMMON
            else -> RARE
        }
    }

    fun name(json: String): Int {
        // Unlike bubble, unparseable JSON returns COMMON straight away.
        val j = try { JSONObject(json) } catch (_: Exception) { return COMMON }
        forced(j).let { if (it >= 0) return it }
        byPrice(j).let { if (it >= 0) return it }
        val font = j.optString("font", "")
        val glow = j.optString("glow", "")
        return when {
            // The "null" check skips a JSON null value, which optString returns as the text
            // "null".
            font.isNotBlank() && font != "null" -> LEGENDARY
            glow.isNotBlank() && glow != "null" -> EPIC
            else -> COMMON
        }
    }

    fun banner(json: String): Int {
        val j = try { JSONObject(json) } catch (_: Exception) { return COMMON }
        forced(j).let { if (it >= 0) return it }
        byPrice(j).let { if (it >= 0) return it }
        // Halftone, papercut and a missing style rise to EPIC only when the banner carries a
        // non-blank image.
        return when (j.optString("style", "")) {
            "prime", "cyber" -> LEGENDARY
            "nebula" -> LEGENDARY
            "holo", "deco" -> EPIC
            "synthwave", "ink" -> RARE
            "halftone", "papercut", "" -> if (j.optString("image", "").isNotBlank()) EPIC else COMMON
            else -> RARE
        }
    }

    /**
     * Ring rarity depends only on the look name. Unknown looks default to RARE, not COMMON.
     */
    fun ring(look: String): Int = when (look) {
        "regular", "", "ember" -> COMMON
        "seam", "pulse" -> RARE
        "og", "sign", "clap", "neon", "horror", "noir", "carpet", "reel", "anime", "orbit", "premium" -> EPIC
        "leader", "sovereign", "eclipse", "crown", "prism", "bloom" -> LEGENDARY
        else -> RARE
    }

    /** Rarity for a cosmetic of any kind. */
    fun of(kind: String, json: String): Int = when (kind) {
        "card" -> bubble(json)
        "name" -> name(json)
        "background" -> banner(json)
        "ring" -> ring((try { JSONObject(json) } catch (_: Exception) { null })?.optString("look", "") ?: "")
        else -> COMMON
    }
}
