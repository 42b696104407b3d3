/*
 * Holds the current trip's state in private SharedPreferences: whether a trip is active, its
 * server trip id (0 means none yet), its local key, whether it was started offline, and its start
 * time. A trip starts through setActive or setActiveOffline. A missing server id arrives later
 * through updateTripId and setOfflinePending. clear or setActive(false) resets everything. Reads
 * see values written with apply() immediately in memory, while the disk write happens in the
 * background.
 */
package com.bravorix.driver.location

import android.content.Context
import android.content.SharedPreferences

object TripStateStore {
    private const val PREFS_NAME = "driver_trip_state"
    private const val KEY_ACTIVE = "trip_active"
    private const val KEY_TRIP_ID = "trip_id"
    private const val KEY_LOCAL_TRIP_KEY = "local_trip_key"
    private const val KEY_OFFLINE_PENDING = "offline_pending"
    private const val KEY_TRIP_START_TIME_MS = "trip_start_time_ms"

    fun isActive(context: Context): Boolean = prefs(context).getBoolean(KEY_ACTIVE, false)

    fun tripId(context: Context): Long = prefs(context).getLong(KEY_TRIP_ID, 0L)

    /**
     * A stored key that is blank is reported as null, so callers treat it the same as having no
     * key.
     */
    fun localTripKey(context: Context): String? =
        prefs(context).getString(KEY_LOCAL_TRIP_KEY, null)?.takeIf { it.isNotBlank() }

    fun isOfflinePending(context: Context): Boolean =
        prefs(context).getBoolean(KEY_OFFLINE_PENDING, false)

    fun tripStartTimeMs(context: Context): Long = prefs(context).getLong(KEY_TRIP_START_TIME_MS, 0L)

    fun setActive(
        context: Context,
        active: Boolean,
        tripId: Long = 0L,
        localTripKey: String? = null,
        tripStartTimeMs: Long? = null,
    ) {
        // When active is false, the id is forced to 0 and the key to null whatever the caller
        // passed; writing null removes the key. The offline flag is cleared on every call.
        val editor =
            prefs(context).edit()
                .putBoolean(KEY_ACTIVE, active)
                .putLong(KEY_TRIP_ID, if (active) tripId else 0L)
                .putString(KEY_LOCAL_TRIP_KEY, if (active) localTripKey else null)
                .putBoolean(KEY_OFFLINE_PENDING, false)
        // An active call without a start time keeps any start time already stored. Deactivating
        // removes the stored start time.
        if (active && tripStartTimeMs != null) {
            editor.putLong(KEY_TRIP_START_TIME_MS, tripStartTimeMs)
        } else if (!active) {
            editor.remove(KEY_TRIP_START_TIME_MS)
        }
        editor.apply()
    }

    fun setActiveOffline(
        context: Context,
        localTripKey: String,
        tripStartTimeMs: Long,
    ) {
        // Marks the trip active with id 0, which is exactly the state that
        // TripRegistrationHelper.needsServerTripId reports as still needing registration. sync
        // later fills in the id.
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putLong(KEY_TRIP_ID, 0L)
            .putString(KEY_LOCAL_TRIP_KEY, localTripKey)
            .putBoolean(KEY_OFFLINE_PENDING, true)
            .putLong(KEY_TRIP_START_TIME_MS, tripStartTimeMs)
            .apply()
    }

    fun setOfflinePending(context: Context, pending: Boolean) {
        prefs(context).edit().putBoolean(KEY_OFFLINE_PENDING, pending).apply()
    }

    fun updateTripId(context: Context, tripId: Long) {
        prefs(context).edit().putLong(KEY_TRIP_ID, tripId).apply()
    }

    fun clear(context: Context) {
        // Leaves the same end state as setActive(context, false): inactive, id 0, no key, no start
        // time and not offline pending.
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, false)
            .putLong(KEY_TRIP_ID, 0L)
            .remove(KEY_LOCAL_TRIP_KEY)
            .remove(KEY_TRIP_START_TIME_MS)
            .putBoolean(KEY_OFFLINE_PENDING, false)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
