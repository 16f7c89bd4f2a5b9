package com.jalroza.stream.jalroza

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList

/** Callback used by the theme screen; invoke(LinearLayout) hands its captured values to themeScreenRow. */
internal class ThemeScreenLambda(
    private val `view`: TextView,
    private val `fragment`: JalrozaOnboardingFragment,
    private val `context`: Context,
    private val `list`: ArrayList<String>,
    private val `cta`: Cta,
) : Function1<LinearLayout, Unit> {
    /**
     * The row container is supplied only at call time; the other four values are fixed at
     * construction and forwarded unchanged.
     */
    override fun invoke(headLab: LinearLayout) {
        themeScreenRow(`view`, `fragment`, `context`, `list`, `cta`, headLab)
    }
}
