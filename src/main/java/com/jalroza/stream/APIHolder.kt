package com.jalroza.stream

import com.jalroza.stream.jalroza.JalrozaSource

/** The content providers: every one known ([allProviders]) and those in use ([apis]). */
object APIHolder {
    val allProviders = ThreadSafeList<MainAPI>()
    val apis = ThreadSafeList<MainAPI>()

    init {
        allProviders.add(JalrozaSource())
        apis.addAll(allProviders)
    }
}

/** A list whose readers and writers take turns through [withLock]. */
class ThreadSafeList<T> : MutableList<T> by ArrayList() {
    fun <R> withLock(block: () -> R): R = synchronized(this) { block() }
}
