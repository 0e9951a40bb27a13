/*
 * Process-wide event bus built on one hot shared flow: post emits without suspending, and
 * subscribe launches a collector that keeps only events of the requested class. With replay at
 * zero, a subscriber sees only events posted after it starts collecting.
 */
package com.elrinix.linkbox.common.event

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object GoxBoxEventBus {
    /**
     * Each slow collector can lag by up to 64 events; past that the oldest is dropped, so tryEmit
     * never fails, and with no collectors an event is simply discarded.
     */
    private val _events = MutableSharedFlow<GoxBoxEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<GoxBoxEvent> = _events.asSharedFlow()

    fun post(event: GoxBoxEvent) {
        _events.tryEmit(event)
    }

    fun <T : GoxBoxEvent> subscribe(
        eventClass: Class<T>,
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher,
        block: suspend (T) -> Unit
    ) {
        // The launched Job is not returned, so collection stops only when scope is cancelled.
        scope.launch(dispatcher) {
            events
                .filter { eventClass.isInstance(it) }
                .map { eventClass.cast(it) }
                .collect { block(it) }
        }
    }
}
