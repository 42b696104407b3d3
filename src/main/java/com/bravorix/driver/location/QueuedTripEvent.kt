/*
 * One queued trip action, with its event and queue times and an optional position, accuracy and
 * speed.
 */
package com.bravorix.driver.location

data class QueuedTripEvent(
    val id: Long,
    val localTripKey: String,
    val serverTripId: Long,
    val action: String,
    val eventTimeMs: Long,
    val queuedAtMs: Long,
    val lat: Double?,
    val lng: Double?,
    val accuracy: Double?,
    val speed: Double?,
)
