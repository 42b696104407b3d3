package com.bravorix.driver.setup

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Opens system settings screens. Each function returns true only when an activity was started, so
 * callers can tell the user when nothing could be opened.
 */
object DeviceSettingsNavigator {
    // Makers' own background and autostart screens. They are not public API and differ between
    // system versions, so each is only tried, and a missing one falls through to the next.
    private val manufacturerComponents = mapOf(
        DeviceBrand.XIAOMI to listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        ),
        DeviceBrand.HUAWEI to listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        ),
        DeviceBrand.OPPO to listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
        ),
        DeviceBrand.VIVO to listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        )
    )

    fun openLocationSourceSettings(context: Context): Boolean =
        start(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

    /**
     * Asks for the exemption directly first. Some devices block that dialog, so the general
     * battery optimization list is the fallback.
     */
    fun openBatteryOptimizationSettings(context: Context): Boolean =
        start(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context))) ||
            start(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

    /**
     * Brands without a known screen, or whose screens are all missing, get the app details page,
     * where battery and background options usually live.
     */
    fun openManufacturerBackgroundSettings(context: Context): Boolean {
        val components = manufacturerComponents[DeviceBrandHelper.detect()].orEmpty()
        return components.any { start(context, Intent().setComponent(it)) } || openAppDetailsSettings(context)
    }

    fun openAppDetailsSettings(context: Context): Boolean =
        start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)))

    private fun packageUri(context: Context): Uri = Uri.fromParts("package", context.packageName, null)

    private fun start(context: Context, intent: Intent): Boolean {
        // Started from a non-Activity context, an activity needs a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            // Makers' screens are often not exported to other apps.
            false
        }
    }
}
