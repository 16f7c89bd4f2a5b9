package com.jalroza.stream4.state

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

internal class DefaultEffectContainer<Effect> : EffectContainer<Effect> {
    /**
     * A rendezvous channel: send suspends until a collector receives, and each effect reaches only
     * one collector.
     */
    private val _effect: Channel<Effect> = Channel()
    /**
     * Observed effect with at-*once* strategy
     */
    override val effect: Flow<Effect> = _effect.receiveAsFlow()
    
    
    /**
     * Sends an effect to ui that will interrupt the user.
     */
    override suspend fun postEffect(builder: () -> Effect) {
        // The builder runs before the send suspends.
        _effect.send(builder())
    }
}
