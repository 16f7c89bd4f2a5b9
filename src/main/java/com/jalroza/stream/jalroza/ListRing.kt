/*
 * Declares an internal GradientDrawable subclass that adds nothing to it.
 */
package com.jalroza.stream.jalroza

import android.graphics.drawable.GradientDrawable

internal class ListRing : GradientDrawable()
