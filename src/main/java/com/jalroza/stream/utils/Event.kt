package com.jalroza.stream.utils

import java.util.concurrent.CopyOnWriteArrayList

/** Listeners that all get each value passed to [invoke]. */
class Event<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    operator fun plusAssign(observer: (T) -> Unit) {
        observers.add(observer)
    }

    operator fun minusAssign(observer: (T) -> Unit) {
        observers.remove(observer)
    }

    operator fun invoke(value: T) {
        observers.forEach { it(value) }
    }
}
