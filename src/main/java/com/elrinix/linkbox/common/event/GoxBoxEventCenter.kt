/*
 * Facade that forwards posting and subscribing to GoxBoxEventBus unchanged, adding a reified
 * overload so callers name the event type as a type argument instead of passing a Class.
 */
package com.elrinix.linkbox.common.event

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object GoxBoxEventCenter {
    fun post(event: GoxBoxEvent) = GoxBoxEventBus.post(event)

    fun <T : GoxBoxEvent> subscribe(
        eventClass: Class<T>,
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher,
        block: suspend (T) -> Unit
    ) = GoxBoxEventBus.subscribe(eventClass, scope, dispatcher, block)

    /**
     * Handlers run on the main thread by default, without redispatch when already there.
     */
    inline fun <reified T : GoxBoxEvent> subscribe(
        scope: CoroutineScope,
        dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
        noinline block: suspend (T) -> Unit
    ) = subscribe(T::class.java, scope, dispatcher, block)
}
