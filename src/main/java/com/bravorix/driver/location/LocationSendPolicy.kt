/*
 * Decides which GPS fixes get sent during a trip. onTripStarted or onTripResumed sets up per-trip
 * state, and shouldSend is asked for each fix. recordSent must follow every actual send so the
 * time gate, the movement reference and the startup counter advance. reset clears everything, and
 * a fix that fails the accuracy check is never sent.
 */
package com.bravorix.driver.location

import android.location.Location

/**
 * Starts trips with a few eager samples, then falls back to movement-based
 * throttling.
 */
class LocationSendPolicy {

    private var anchorLocation: Location? = null
    private var lastSentLocation: Location? = null
    private var lastSentTimeMs: Long = 0L
    private var tripStartTimeMs: Long = 0L
    private var startupSendsRemaining: Int = 0

    fun onTripStarted(anchor: Location?, startTimeMs: Long) {
        // Kept as a copy so later changes to the caller's Location do not move the anchor.
        anchorLocation = anchor?.let { Location(it) }
        lastSentLocation = null
        lastSentTimeMs = 0L
        tripStartTimeMs = startTimeMs
        startupSendsRemaining = LocationTrackingConfig.STARTUP_SEND_COUNT
    }

    fun reset() {
        anchorLocation = null
        lastSentLocation = null
        lastSentTimeMs = 0L
        tripStartTimeMs = 0L
        startupSendsRemaining = 0
    }

    fun isInStartupPhase(): Boolean = startupSendsRemaining > 0

    fun cancelStartupPhase() {
        startupSendsRemaining = 0
    }

    /** Restores trip state for a trip that is already in progress. */
    fun onTripResumed(anchor: Location?, tripStartTimeMs: Long) {
        // An existing anchor is kept; only an accurate fix fills an empty one.
        if (anchorLocation == null && anchor != null && isAccurateEnough(anchor)) {
            anchorLocation = Location(anchor)
        }
        // A non-positive start time leaves the previously stored start time unchanged.
        if (tripStartTimeMs > 0L) {
            this.tripStartTimeMs = tripStartTimeMs
        }
        // A resumed trip skips the startup burst.
        startupSendsRemaining = 0
    }

    fun ensureAnchor(location: Location) {
        if (anchorLocation == null && isAccurateEnough(location)) {
            anchorLocation = Location(location)
        }
    }

    fun shouldSend(location: Location, nowMs: Long): Boolean {
        if (!isAccurateEnough(location)) return false

        // Before the first send the interval counts from trip start, so a fix 3000 ms after start
        // fails the 5000 ms gate even during startup.
        val lastTimeMs = if (lastSentTimeMs > 0L) lastSentTimeMs else tripStartTimeMs
        if (nowMs - lastTimeMs < LocationTrackingConfig.MIN_SEND_INTERVAL_MS) return false

        if (startupSendsRemaining > 0) return true

        // With neither a last sent fix nor an anchor there is nothing to measure movement from, so
        // nothing is sent.
        val movementRef = lastSentLocation ?: anchorLocation ?: return false
        // A fix is sent at 15 m or more of movement: 14.9 m is held back, while 15 m goes out.
        return !(movementRef.distanceTo(location) < LocationTrackingConfig.MIN_SEND_DISTANCE_METERS)
    }

    fun recordSent(location: Location, nowMs: Long) {
        lastSentLocation = Location(location)
        lastSentTimeMs = nowMs
        // The counter stops at zero, after which shouldSend falls through to the distance check.
        if (startupSendsRemaining > 0) {
            startupSendsRemaining--
        }
    }

    private fun isAccurateEnough(location: Location): Boolean {
        if (!location.hasAccuracy()) return false
        val acc = location.accuracy
        // A zero accuracy is rejected, and the upper bound is inclusive, so exactly 30 m passes.
        return acc > 0 && acc <= LocationTrackingConfig.MAX_ACCURACY_METERS
    }
}
