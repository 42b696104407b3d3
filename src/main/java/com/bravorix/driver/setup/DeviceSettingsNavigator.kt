package com.bravorix.driver.setup

import android.content.Context

// PLACEHOLDER
object DeviceSettingsNavigator {
    fun openLocationSourceSettings(context: Context): Boolean = false
}
