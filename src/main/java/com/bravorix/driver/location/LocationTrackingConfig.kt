package com.bravorix.driver.location

object LocationTrackingConfig {

    // GPS update request settings.
    const val UPDATE_INTERVAL_MS: Long = 3_000L
    /**
     * Updates can arrive every 2s, but sends stay capped at one per MIN_SEND_INTERVAL_MS.
     */
    const val FASTEST_INTERVAL_MS: Long = 2_000L
    const val MIN_UPDATE_DISTANCE_METERS: Float = 5f

    // Send throttle: at most one point per 5s and, after the startup sends, only after 15m of movement.
    const val MIN_SEND_INTERVAL_MS: Long = 5_000L
    /**
     * This is three times MIN_UPDATE_DISTANCE_METERS, so several updates can pass between sends.
     */
    const val MIN_SEND_DISTANCE_METERS: Float = 15f
    const val STARTUP_SEND_COUNT: Int = 3
    const val STARTUP_SEND_MAX_WAIT_MS: Long = 30_000L

    // Fixes with a worse accuracy than this are ignored.
    const val MAX_ACCURACY_METERS: Float = 30f

    const val NOTIFICATION_ID: Int = 1001
    const val NOTIFICATION_CHANNEL_ID: String = "driver_trip_location"

    const val PENDING_SYNC_INTERVAL_MS: Long = 30_000L
    const val SYNC_BATCH_SIZE: Int = 80
    const val SYNC_MAX_ROUNDS: Int = 40
    const val SYNC_DRAIN_MAX_ROUNDS: Int = 25
    const val SYNC_RETRY_DELAY_MS: Long = 400L

    // Cooldown between missing server trip id warnings.
    const val SERVER_TRIP_ID_WARNING_COOLDOWN_MS: Long = 5 * 60_000L
}
