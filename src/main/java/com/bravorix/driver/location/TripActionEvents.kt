/*
 * Delivers trip outcome events to shared-flow collectors, with each emission posted to the main
 * thread first.
 */
package com.bravorix.driver.location

import android.os.Handler
import android.os.Looper

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Posts trip action outcomes to subscribers on the main thread. */
object TripActionEvents {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With no replay, only current collectors receive an event, and tryEmit drops it when four
     * buffered events are still waiting on a slow collector.
     */
    private val _events = MutableSharedFlow<TripActionEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<TripActionEvent> = _events.asSharedFlow()

    fun emit(event: TripActionEvent) {
        mainHandler.post { _events.tryEmit(event) }
    }
}
