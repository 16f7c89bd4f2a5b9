package com.jalroza.stream.jalroza

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.EditText
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Visible D-pad focus on TV, via the view tree's global focus listener.
 *
 * Draws an accent-tinted ring on the focused view through its foreground; the ring is removed
 * again when focus moves on.
 */
object JalrozaTvFocus {
    private val hooked = WeakHashMap<View, Boolean>()
    /**
     * The one view currently carrying our ring; weak so a detached view is not kept alive.
     */
    private var ringed: WeakReference<View>? = null

    private fun skip(v: View): Boolean {
        if (v is EditText) return true
        if (!v.isClickable) return true
        if (v.foreground != null && v.foreground !is FocusRing) return true   // keep the view's own foreground
        if (v.javaClass.name.contains("Compose")) return true
        // Skip views inside navigation rails and bottom/navigation bars.
        var p = v.parent
        while (p is View) {
            val n = p.javaClass.name
            if (n.contains("NavigationRail") || n.contains("BottomNavigation") || n.contains("NavigationBar")) return true
            p = p.parent
        }
        // Skip views smaller than 24 dp in either direction.
        val d = v.resources.displayMetrics.density
        // At density 2.0 the minimum is 48 px per side.
        if (v.width < 24 * d || v.height < 24 * d) return true
        return false
    }

    private fun ring(v: View): FocusRing {
        val d = v.resources.displayMetrics.density
        return FocusRing().apply {
            setColor(Color.TRANSPARENT)                              // ring only, no fill
            cornerRadius = 12f * d
            setStroke((3 * d).toInt(), jalrozaAccent(v.context))      // accent-tinted ring
        }
    }

    fun install(a: Activity) = hook(a.window.decorView)

    fun hook(decor: View) {
        if (!JalrozaTvSignIn.isTv()) return
        // One focus listener per decor; later calls for the same decor return here.
        if (hooked.containsKey(decor)) return
        hooked[decor] = true
        JalrozaTvFix.watch(decor)                 // make small clickable views focusable
        decor.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            // clear only our own ring from the previously focused view
            ringed?.get()?.let { p -> if (p.foreground is FocusRing) p.foreground = null }
            // Cleared before the skip check, so focusing a skipped view still removes the old
            // ring.
            ringed = null
            if (newFocus == null || skip(newFocus)) return@addOnGlobalFocusChangeListener
            // Replaces the foreground; skip() lets through only views with no foreground or our
            // own FocusRing.
            newFocus.foreground = ring(newFocus)
            ringed = WeakReference(newFocus)
        }
    }
}
