/*
 * Declares no members of its own beyond GradientDrawable.
 */
package com.jalroza.stream.jalroza

import android.graphics.drawable.GradientDrawable

internal class FocusRing : GradientDrawable()
