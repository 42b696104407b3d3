/*
 * Reports whether device location is switched on, and opens the location settings screen through
 * DeviceSettingsNavigator. From Android P the manager's single switch decides; before that,
 * location counts as on when either the GPS or the network provider is enabled.
 */
package com.bravorix.driver.location

import android.content.Context
import android.location.LocationManager
import android.os.Build
import com.bravorix.driver.setup.DeviceSettingsNavigator

object DeviceLocationState {
    fun isEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.isLocationEnabled
        } else {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    fun openSettings(context: Context) {
        DeviceSettingsNavigator.openLocationSourceSettings(context)
    }
}
