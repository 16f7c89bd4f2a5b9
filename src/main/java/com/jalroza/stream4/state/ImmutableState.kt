/*
 * Replaces the value under an existing key; an absent key or a null value returns the map
 * unchanged.
 */
package com.jalroza.stream4.state

import kotlinx.collections.immutable.PersistentMap

fun <K, V> PersistentMap<K, V>.edit(key: K, updater: V.() -> V): PersistentMap<K, V> {
    val value = this[key] ?: return this
    return putting(key, updater(value))
}
