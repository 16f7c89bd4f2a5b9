package com.jalroza.stream.jalroza

import android.app.Dialog
import android.view.View
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// On TV, hooks the dialog's window into focus handling and moves focus to its first clickable view.
fun <T : Dialog> T.tvReady(): T {
    // Off TV the dialog is returned untouched.
    if (!JalrozaTvSignIn.isTv()) return this
    val root = window?.decorView ?: return this
    JalrozaTvFocus.hook(root)
    JalrozaDialogSkin.apply(this)
    // One tick lets the dialog inflate before looking for something to land on.
    root.post {
        val f = ArrayList<View>()
        root.addFocusables(f, View.FOCUS_DOWN)
        // Only the first clickable focusable gets focus; with none, focus is left as it is.
        f.firstOrNull { it.isClickable }?.requestFocus()
    }
    return this
}

// Accepts any object; only dialogs are prepared.
fun tvHook(d: Any?) { (d as? Dialog)?.tvReady() }

// Text size in sp for a view that may be read from across the room: larger on TV, unchanged elsewhere.
fun tvTs(sp: Float): Float = if (JalrozaTvSignIn.isTv()) sp * 1.25f else sp

// The same for Compose text: 11.tsp is 11 sp, larger on TV.
val Int.tsp: TextUnit get() = tvTs(toFloat()).sp
// On TV, gives the dialog's lists a focus ring and makes its small clickable views reachable by the D-pad.
fun tvLists(d: Dialog) { d.window?.decorView?.let { JalrozaTvFix.watch(it) } }
