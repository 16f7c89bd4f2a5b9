package com.jalroza.stream.jalroza

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList

/** Callback used by the theme screen; invoke(LinearLayout) hands its captured values to toggleThemeBubble. */
internal class ThemeBubbleTap(
    private val `view`: TextView,
    private val `fragment`: JalrozaOnboardingFragment,
    private val `context`: Context,
    private val `list`: ArrayList<String>,
    private val `cta`: Cta,
) : Function1<LinearLayout, Unit> {
    /**
     * The tapped bubble is supplied only at call time; the other values are fixed at
     * construction and forwarded unchanged.
     */
    override fun invoke(bubble: LinearLayout) {
        toggleThemeBubble(`view`, `fragment`, `context`, `list`, `cta`, bubble)
    }
}
