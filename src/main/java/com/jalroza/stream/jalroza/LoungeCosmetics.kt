/*
 * Shared drawing helpers for the lounge views: dp-to-pixel conversion, a rounded solid drawable,
 * and Context extension shims that forward to the plain functions in LoungeExtras.
 */
package com.jalroza.stream.jalroza

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
/**
 * The result is truncated, not rounded: 18dp at density 2.75 gives 49.5, which becomes 49.
 */
internal fun px(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

/**
 * A stroke is added only when both the color and the width are non-zero.
 */
internal fun pill(color: Int, r: Float, stroke: Int = 0, sw: Int = 0) =
    GradientDrawable().apply { setColor(color); cornerRadius = r; if (stroke != 0 && sw > 0) setStroke(sw, stroke) }

/** The extension forms LoungeMenu calls of the LoungeExtras helpers. */
internal fun Context.xp(v: Int) = xp(this, v)
internal fun Context.mono(t: String, color: Int, size: Float = 9.5f) = mono(this, t, color, size)
internal fun Context.sheetDialog(body: View) = sheetDialog(this, body)
