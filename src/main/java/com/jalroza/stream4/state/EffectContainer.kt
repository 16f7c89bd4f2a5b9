package com.jalroza.stream4.state

import kotlinx.coroutines.flow.Flow

/**
 * Creates an interface for sending effects to users.
 *
 * @param Effect Intent to pass to user
 */
interface EffectContainer<out Effect> {
/**
 * Exposes effect emitted by a host
 */
    val effect: Flow<Effect>
    
    /**
     * Sends an effect to user that will interrupt the user.
     */
    suspend fun postEffect(builder: () -> @UnsafeVariance Effect)
}
