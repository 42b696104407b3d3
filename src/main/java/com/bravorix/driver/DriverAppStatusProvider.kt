/*
 * Assembles a DriverAppStatus snapshot from device info, the installation id, a network check, the
 * trip stores and the location service. It also formats durations for display. load runs every
 * lookup on the application context and evaluates loadedAtMs last, so tripDurationMs measures up
 * to the end of collection.
 */
package com.bravorix.driver

import android.content.Context
import android.os.Build

import com.bravorix.driver.location.DriverTripLocationService
import com.bravorix.driver.location.TripLocationController
import com.bravorix.driver.location.TripStateStore

object DriverAppStatusProvider {

    fun load(context: Context): DriverAppStatus {
        val appContext = context.applicationContext
        val info = DeviceInfoProvider.queryParams(appContext)
        // The trip counts as active if either the stored state or the running location service
        // says so. Offline pending likewise combines the stored flag with any pending sync.
        return DriverAppStatus(
            appVersion = DeviceInfoProvider.appVersionName(appContext),
            androidVersion = info["androidVersion"].orEmpty(),
            androidSdk = Build.VERSION.SDK_INT,
            deviceBrand = info["brand"].orEmpty(),
            deviceModel = info["model"].orEmpty(),
            installationId = InstallationIdProvider.get(appContext),
            isOnline = NetworkMonitor(appContext).isOnline(),
            isTripActive = TripStateStore.isActive(appContext) || DriverTripLocationService.isRunning(),
            tripStartTimeMs = TripStateStore.tripStartTimeMs(appContext),
            serverTripId = TripStateStore.tripId(appContext),
            isLocationServiceRunning = DriverTripLocationService.isRunning(),
            pendingSyncCount = TripLocationController.pendingSyncCount(appContext),
            isOfflinePending = TripStateStore.isOfflinePending(appContext) || TripLocationController.hasPendingSync(appContext),
            loadedAtMs = System.currentTimeMillis()
        )
    }
}

/**
 * Splits milliseconds into whole hours, minutes and seconds, dropping the remainder. For example,
 * 3,725,000 ms is 3725 s and shows as 1:02:05, while 65,000 ms shows as 01:05.
 */
fun formatDurationMs(durationMs: Long): String {
    val totalSeconds = durationMs / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}
