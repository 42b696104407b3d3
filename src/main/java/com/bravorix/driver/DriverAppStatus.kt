/*
 * Immutable snapshot of the app, device and trip state, taken at loadedAtMs.
 */
package com.bravorix.driver

data class DriverAppStatus(
    val appVersion: String,
    val androidVersion: String,
    val androidSdk: Int,
    val deviceBrand: String,
    val deviceModel: String,
    val installationId: String,
    val isOnline: Boolean,
    val isTripActive: Boolean,
    val tripStartTimeMs: Long,
    val serverTripId: Long,
    val isLocationServiceRunning: Boolean,
    val pendingSyncCount: Int,
    val isOfflinePending: Boolean,
    val loadedAtMs: Long
) {
    /**
     * Is 0 when no trip is active or no start time is set. It is clamped so that a start time
     * later than loadedAtMs gives 0 rather than a negative value.
     */
    val tripDurationMs: Long
        get() = if (isTripActive && tripStartTimeMs > 0L) (loadedAtMs - tripStartTimeMs).coerceAtLeast(0L) else 0L
}
