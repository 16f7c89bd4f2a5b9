package com.jalroza.stream.jalroza

import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.jalroza.stream.R

/** The theme's type faces for views built in code. */
object JalrozaType {
    /** The mono face (labels, keys); the system monospace when the font can't load. */
    fun mono(tv: TextView) {
        tv.typeface = try { ResourcesCompat.getFont(tv.context, R.font.dm_mono_regular) } catch (_: Exception) { null } ?: Typeface.MONOSPACE
    }
}
