package com.jalroza.stream4.state

/**
 * As a fun interface it can be given as a lambda.
 */
fun interface ActionHandler<Action> {
/**
 * Sends an action that will possibly change screen state.
 */
    fun onAction(action: Action)
}
