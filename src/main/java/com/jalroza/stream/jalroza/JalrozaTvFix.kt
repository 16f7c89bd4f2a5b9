package com.jalroza.stream.jalroza

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import java.util.WeakHashMap
import kotlin.text.contains

/**
 * Makes small clickable views focusable on TV so the D-pad can reach them, and gives list views
 * an accent-coloured focus ring as their selector. watch(decor) installs it on a view tree.
 */
object JalrozaTvFix {
    /**
     * Weak keys, so a watched decor can still be collected; the map only records which trees are
     * already watched.
     */
    private val watched = WeakHashMap<View, Boolean>()

    fun watch(decor: View) {
        if (!JalrozaTvSignIn.isTv()) return
        // A repeat call for the same decor returns here, so layout listeners never stack up.
        if (watched.containsKey(decor)) return
        watched[decor] = true
        // On layout changes, schedule one walk 300 ms later; further layouts before then are
        // folded into that walk. The walk is idempotent, so running it repeatedly is safe.
        var ref = false                                              // run-later-once guard
        decor.viewTreeObserver.addOnGlobalLayoutListener {
            if (!ref) {
                ref = true
                decor.postDelayed({
                    ref = false
                    // maxArea is half the decor area: a 1920×1080 decor gives 1,036,800, so views
                    // covering half the screen or more are never made focusable.
                    try { walk(decor, decor.width * decor.height / 2) } catch (_: Exception) {}
                }, 300)
            }
        }
        // Initial walk. If the decor is not yet measured, maxArea is 0 and nothing is made
        // focusable until a layout-triggered walk.
        decor.post { try { walk(decor, decor.width * decor.height / 2) } catch (_: Exception) {} }
    }

    private fun hasFocusable(g: ViewGroup): Boolean {
        for (i in 0 until g.childCount) {
            val c = g.getChildAt(i)
            if (c.visibility == View.VISIBLE && c.isFocusable) return true
            if (c is ViewGroup && hasFocusable(c)) return true
        }
        return false
    }

    private fun walk(v: View, maxArea: Int) {
        if (v.visibility != View.VISIBLE) return

        // Views whose class name contains "Compose" are skipped together with their whole subtree.
        if (v.javaClass.name.contains("Compose")) return

        // List views get a transparent selector with an accent-coloured ring, drawn on top.
        if (v is AbsListView && v.selector !is ListRing) {
            val dp = v.resources.displayMetrics.density
            v.selector = ListRing().apply {
                setColor(Color.TRANSPARENT)        // ring only, no fill
                cornerRadius = 12f * dp
                setStroke((3 * dp).toInt(), jalrozaAccent(v.context))
            }
            v.setDrawSelectorOnTop(true)
        }

        val isVg = v is ViewGroup
        // Children are walked first, so a child made focusable in this pass already counts in
        // hasFocusable when this group is checked.
        if (isVg) for (i in 0 until (v as ViewGroup).childCount) walk(v.getChildAt(i), maxArea)

        // Make a clickable view with a click listener focusable, if it is smaller than maxArea
        // and has no visible focusable descendant.
        if (!v.isFocusable && v.isClickable && v.hasOnClickListeners() &&
            v.width * v.height < maxArea &&
            !(isVg && hasFocusable(v as ViewGroup))
        ) v.isFocusable = true
    }
}
