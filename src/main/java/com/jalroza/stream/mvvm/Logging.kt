package com.jalroza.stream.mvvm

import android.util.Log

private const val TAG = "Jalroza"

fun logError(throwable: Throwable) {
    Log.e(TAG, throwable.getStackTracePretty())
}

/** Runs [block]; a throw is logged and gives null. */
fun <T> safe(block: () -> T): T? = try {
    block()
} catch (e: Throwable) {
    logError(e)
    null
}

/** The throwable with its causes, one frame a line. */
fun Throwable.getStackTracePretty(): String = stackTraceToString().trimEnd()
