package com.bravorix.driver

import android.content.Context
import android.os.Build

import com.bravorix.driver.location.DriverTripLocationService
import com.bravorix.driver.location.TripLocationController
import com.bravorix.driver.location.TripStateStore

object DriverAppStatusProvider {

    /**
     * Each field is read once, at call time, through the application context.
     */
    fun load(context: Context): DriverAppStatus {
        val appContext = context.applicationContext
        val info = DeviceInfoProvider.queryParams(appContext)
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
