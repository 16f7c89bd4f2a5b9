package com.jalroza.stream.jalroza

import android.content.Context
import android.util.TypedValue

/** Theme accent (colorPrimary) — falls back to a fixed color when the theme has none. */
fun jalrozaAccent(c: Context): Int {
    // Returns 0 when no attribute named colorPrimary exists under the app's package.
    val attr = c.resources.getIdentifier("colorPrimary", "attr", c.packageName)
    val tv = TypedValue()
    // resolveRefs = true follows theme references to the final value.
    if (attr != 0 && c.theme.resolveAttribute(attr, tv, true)) return tv.data
    return 0xFFF2B33D.toInt()
}
