package com.bravorix.driver

import org.junit.Assert.assertEquals
import org.junit.Test

class DriverInfoSyncStateTest {
    private fun status(pending: Int = 0, offlinePending: Boolean = false, online: Boolean = true, active: Boolean = false, tripId: Long = 0L) =
        DriverAppStatus(
            appVersion = "1.0", androidVersion = "15", androidSdk = 35, deviceBrand = "b", deviceModel = "m",
            installationId = "id", isOnline = online, isTripActive = active, tripStartTimeMs = 0L,
            serverTripId = tripId, isLocationServiceRunning = false, pendingSyncCount = pending,
            isOfflinePending = offlinePending, loadedAtMs = 0L
        )

    private fun check(expected: Int, status: DriverAppStatus) = assertEquals(status.toString(), expected, driverInfoSyncStateRes(status))

    @Test
    fun nothingPendingDependsOnTheTrip() {
        check(R.string.driver_info_sync_waiting_trip_id, status(active = true, tripId = 0L))
        check(R.string.driver_info_sync_ok, status(active = true, tripId = 7L))
        check(R.string.driver_info_sync_clear, status())
    }

    @Test
    fun somethingPendingNamesWhatHoldsItBack() {
        // Offline wins even when the trip id is also missing.
        check(R.string.driver_info_sync_waiting_network, status(pending = 3, online = false, active = true))
        check(R.string.driver_info_sync_waiting_trip_id, status(offlinePending = true, active = true))
        check(R.string.driver_info_sync_partial, status(pending = 3, active = true, tripId = 7L))
        check(R.string.driver_info_sync_ready, status(offlinePending = true))
    }
}
