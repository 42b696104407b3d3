/*
 * Updates a Compose state with whether device location is enabled each time the broadcast arrives,
 * so observers recompose.
 */
package com.bravorix.driver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.bravorix.driver.location.DeviceLocationState

internal class DriverPanelDeviceLocationReceiver(
    private val context: Context,
    private val isDeviceLocationEnabled: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Reads the state through the constructor context and ignores the intent contents.
        isDeviceLocationEnabled.value = DeviceLocationState.isEnabled(context)
    }
}
