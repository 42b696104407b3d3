/*
 * Routes app requests to the tracking service and the sync layer. Start and stop go to the service
 * as intents, while the sync calls first ask for the trip to be registered on the server and then
 * push queued data. Trip activity is read from the persisted state store and checked separately
 * against the running service, so either one is enough to end a trip.
 */
package com.bravorix.driver.location

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/** Entry point for starting/stopping trip tracking and offline sync. */
object TripLocationController {

    fun isTripActive(context: Context): Boolean = TripStateStore.isActive(context)

    fun hasPendingSync(context: Context): Boolean {
        // Pending when either the stored offline flag is set or the sync manager reports queued
        // items.
        return TripStateStore.isOfflinePending(context) ||
            TripSyncManager.hasPendingSync(context)
    }

    fun pendingSyncCount(context: Context): Int = TripSyncManager.pendingCount(context)

    fun syncPendingIfOnline(context: Context) {
        val appContext = context.applicationContext
        TripRegistrationHelper.ensureServerTripRegistered(appContext)
        TripSyncManager.syncIfNeeded(appContext)
    }

    fun flushPendingSync(context: Context) {
        val appContext = context.applicationContext
        TripRegistrationHelper.ensureServerTripRegistered(appContext)
        TripSyncManager.syncAllPending(appContext)
    }

    /**
     * Starts background location tracking.
     * Returns false if the service is already running.
     */
    fun startTrip(context: Context): Boolean {
        val appContext = context.applicationContext
        // A second start while the service runs sends no intent and returns false.
        if (DriverTripLocationService.isRunning()) return false
        val intent = Intent(appContext, DriverTripLocationService::class.java).apply {
            action = DriverTripLocationService.ACTION_START
        }
        // Launched as a foreground service, which Android requires to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(appContext, intent)
        return true
    }

    fun endTrip(context: Context): Boolean {
        // Returns false only when both the stored state and the service show no trip.
        if (!TripStateStore.isActive(context) && !DriverTripLocationService.isRunning()) {
            return false
        }
        val intent = Intent(context.applicationContext, DriverTripLocationService::class.java).apply {
            action = DriverTripLocationService.ACTION_STOP
        }
        context.applicationContext.startService(intent)
        return true
    }

    fun endTripIfActive(context: Context) {
        if (!TripStateStore.isActive(context) && !DriverTripLocationService.isRunning()) {
            return
        }
        endTrip(context)
    }

    /**
     * Syncs pending events and restarts the tracking service if a trip is still active.
     */
    fun resumeTripIfNeeded(context: Context) {
        val appContext = context.applicationContext
        // The sync runs first, whatever the trip state.
        TripSyncManager.syncIfNeeded(appContext)
        if (TripStateStore.isActive(context) && !DriverTripLocationService.isRunning()) {
            // This intent carries no action, unlike the ACTION_START intent sent by startTrip.
            ContextCompat.startForegroundService(
                appContext,
                Intent(appContext, DriverTripLocationService::class.java),
            )
        }
    }
}
