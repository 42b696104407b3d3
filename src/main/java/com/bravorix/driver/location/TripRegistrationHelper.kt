package com.bravorix.driver.location

import android.content.Context
import com.bravorix.driver.NetworkMonitor

object TripRegistrationHelper {

    /** True when a trip is active but has no server trip id yet. */
    fun needsServerTripId(context: Context): Boolean {
        val app = context.applicationContext
        return TripStateStore.isActive(app) && TripStateStore.tripId(app) <= 0L
    }

    /**
     * If a trip is marked active but has no server trip id yet, retries starting it on the server.
     */
    fun ensureServerTripRegistered(context: Context): Boolean {
        val app = context.applicationContext
        // A stored server id returns true even if the trip is no longer marked active.
        if (TripStateStore.tripId(app) > 0L) return true
        if (!TripStateStore.isActive(app)) return false
        val localKey = TripStateStore.localTripKey(app) ?: return false
        if (!NetworkMonitor(app).isOnline()) return false

        val startedAtMs =
            TripStateStore.tripStartTimeMs(app).takeIf { it > 0L } ?: System.currentTimeMillis()
        val start =
            DriverApiClient.startTrip(
                app,
                null,
                startedAtMs,
                localKey,
            )
        if (start.ok && start.tripId > 0L) {
            TripStateStore.updateTripId(app, start.tripId)
            TripStateStore.setOfflinePending(app, false)
            return true
        }
        // Even after a failed start, this reports true if a server id was stored in the meantime.
        return TripStateStore.tripId(app) > 0L
    }
}
