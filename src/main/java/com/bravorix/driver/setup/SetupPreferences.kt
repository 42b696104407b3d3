/*
 * Stores four boolean setup flags in one private SharedPreferences file, and each flag reads false
 * until it is written. The acknowledgement flags can be set to true or false and are saved
 * asynchronously with apply. The settings-opened flags can only be set to true and are written
 * synchronously with commit, so the value is on disk before the caller continues.
 */
package com.bravorix.driver.setup

import android.content.Context
import android.content.SharedPreferences

object SetupPreferences {
    private const val PREFS_NAME = "driver_setup_prefs"
    private const val KEY_MANUFACTURER_ACK = "manufacturer_background_acknowledged"
    private const val KEY_MANUFACTURER_SETTINGS_OPENED = "manufacturer_settings_opened"
    private const val KEY_BATTERY_ACK = "battery_optimization_acknowledged"
    private const val KEY_BATTERY_SETTINGS_OPENED = "battery_settings_opened"

    fun isManufacturerAcknowledged(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_MANUFACTURER_ACK, false)
    }

    fun setManufacturerAcknowledged(context: Context, acknowledged: Boolean) {
        prefs(context).edit().putBoolean(KEY_MANUFACTURER_ACK, acknowledged).apply()
    }

    fun hasOpenedManufacturerSettings(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_MANUFACTURER_SETTINGS_OPENED, false)
    }

    fun markManufacturerSettingsOpened(context: Context) {
        // commit blocks the calling thread until the write finishes, unlike apply in
        // setManufacturerAcknowledged.
        prefs(context).edit().putBoolean(KEY_MANUFACTURER_SETTINGS_OPENED, true).commit()
    }

    fun isBatteryAcknowledged(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_BATTERY_ACK, false)
    }

    fun setBatteryAcknowledged(context: Context, acknowledged: Boolean) {
        prefs(context).edit().putBoolean(KEY_BATTERY_ACK, acknowledged).apply()
    }

    fun hasOpenedBatterySettings(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_BATTERY_SETTINGS_OPENED, false)
    }

    fun markBatterySettingsOpened(context: Context) {
        prefs(context).edit().putBoolean(KEY_BATTERY_SETTINGS_OPENED, true).commit()
    }

    /**
     * This lookup runs on every call; Android returns the same cached instance for a given file
     * name within a process.
     */
    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
}
