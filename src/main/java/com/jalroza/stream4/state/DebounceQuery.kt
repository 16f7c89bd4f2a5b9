/*
 * Pushes search queries into a buffered shared flow and passes a collector only the settled,
 * changed values, replaying up to 64 queries to late collectors.
 */
package com.jalroza.stream4.state

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlin.time.Duration.Companion.milliseconds

/**
 * Util class for debouncing search query. Collect on flow it produces to get at *once* strategy.
 */
@OptIn(FlowPreview::class)
internal data class DebounceQuery(
    private val pipe: MutableSharedFlow<String> = MutableSharedFlow<String>(
        replay = 64,
        extraBufferCapacity = 64
    ),
) {
    
    
    /**
     * Declared as an extension on the collector, so it is called inside a DebounceQuery scope; it
     * suspends until cancelled, because a shared flow never completes.
     */
    suspend fun FlowCollector<String>.launch() {
        
        // Example: "a" at 0 ms and "ab" at 100 ms yield only "ab" at 300 ms; a later identical
        // "ab" is dropped as unchanged.
        pipe.debounce(200L.milliseconds)
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .collect(this)
    }
    
    suspend fun emit(query: String) {
        pipe.emit(query)
    }
}
