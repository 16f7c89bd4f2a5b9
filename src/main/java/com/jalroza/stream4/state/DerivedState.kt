/*
 * Copy-style updates that return a new Self with a value added, removed, or everything cleared.
 */
package com.jalroza.stream4.state

interface DerivedState<out Self : DerivedState<Self, Value>, Value> {
    fun adding(value: Value): Self

    fun clearing(): Self

    fun removing(value: Value): Self
}
