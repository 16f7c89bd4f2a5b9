/*
 * Small view helpers: convert dp to pixels, read a theme attribute's raw value, and load fonts or
 * parse colors with fallbacks.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat

private const val B_MATCH = LinearLayout.LayoutParams.MATCH_PARENT

private const val B_WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

private const val B_LOGO  = "https://image.tmdb.org/t/p/w154"

/**
 * Truncates, so 10dp at density 2.625 gives 26px, not 26.25.
 */
fun bDp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

/**
 * Returns the TypedValue's data, which stays 0 if the attribute does not resolve.
 */
fun bAttr(c: Context, attr: Int): Int = TypedValue().also { c.theme.resolveAttribute(attr, it, true) }.data

fun bFont(c: Context, res: Int): Typeface? = try { ResourcesCompat.getFont(c, res) } catch (_: Exception) { null }

/**
 * Malformed color strings return d.
 */
fun bHex(s: String, d: Int): Int = try { Color.parseColor(s) } catch (_: Exception) { d }
