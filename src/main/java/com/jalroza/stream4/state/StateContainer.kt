package com.jalroza.stream4.state

import kotlinx.coroutines.flow.StateFlow

/** Holds a screen's state; [updateState] replaces it with the reducer's result. */
interface StateContainer<State> {
    val state: StateFlow<State>

    fun updateState(reducer: State.() -> State)
}
