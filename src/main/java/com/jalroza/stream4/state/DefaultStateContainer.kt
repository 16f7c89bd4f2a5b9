package com.jalroza.stream4.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Provides easy to use [MutableStateFlow] container
 *
 * @property _state flow backing up the UI state
 * @property state ReadOnly State flow
 */
internal class DefaultStateContainer<State>(initialState: State) : StateContainer<State> {
    /**
     * The reducer may run more than once under concurrent updates, so it must be free of side
     * effects.
     */
    private val _state: MutableStateFlow<State> = MutableStateFlow(initialState)
    /**
     * Read-only view, so callers can only change state through updateState.
     */
    override val state: StateFlow<State> = _state.asStateFlow()
    
    
    override fun updateState(reducer: State.() -> State) {
        _state.update(reducer)
    }
}
