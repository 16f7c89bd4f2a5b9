package com.jalroza.api

import android.content.Context
import java.lang.ref.WeakReference

// Anything that is not an Android Context clears the stored reference.
fun setContext(context: Any?) {
  contextRef = (context as? Context)?.let { WeakReference(it) }
}

private var contextRef: WeakReference<Context>? = null

/**
 * Returns null when unset or after the Context is garbage collected.
 */
fun getContext(): Any? = contextRef?.get()
