/*
 * Outcomes of trip start and end actions, carrying whether the online call succeeded, plus a
 * failed start and a missing server trip id notice with a pending count.
 */
package com.bravorix.driver.location

sealed class TripActionEvent {
    data class StartCompleted(
        val onlineSuccess: Boolean,
        val tripId: Long = 0L,
        val eventTimeMs: Long = 0L,
    ) : TripActionEvent()

    data object StartFailed : TripActionEvent()

    data class EndCompleted(
        val onlineSuccess: Boolean,
        val tripId: Long = 0L,
        val eventTimeMs: Long = 0L,
    ) : TripActionEvent()

    data class ServerTripIdMissing(
        val pendingCount: Int,
    ) : TripActionEvent()
}
