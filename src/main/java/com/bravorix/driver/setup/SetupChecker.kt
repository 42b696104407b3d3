/*
 * Builds the setup checklist from live device state. Each entry's satisfied flag comes from a
 * permission check, the power manager, or acknowledgements stored in SetupPreferences. Entries
 * appear only on OS versions or devices where they apply. getItems rebuilds the whole list on each
 * call, so callers wanting current state call it again rather than keeping an old list.
 * isAllSatisfied reduces that list to one boolean, and the version-guarded checks return true on
 * older systems, so the helpers can be called on any version.
 */
package com.bravorix.driver.setup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.bravorix.driver.R

object SetupChecker {
    /**
     * The order of additions fixes the list order: fine location, background location from Android
     * 10, notifications from Android 13, battery optimization, then the manufacturer step when the
     * brand needs one. On Android 9 without manufacturer setup, the list has two entries.
     */
    fun getItems(context: Context): List<SetupItem> = buildList {
        add(
            SetupItem(
                id = SetupItemId.LOCATION_FOREGROUND,
                title = context.getString(R.string.setup_location_title),
                description = context.getString(R.string.setup_location_desc),
                guide = context.getString(R.string.setup_location_guide),
                isSatisfied = hasFineLocation(context),
                actionLabel = context.getString(R.string.setup_grant_permission)
            )
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            add(
                SetupItem(
                    id = SetupItemId.LOCATION_BACKGROUND,
                    title = context.getString(R.string.setup_background_location_title),
                    description = context.getString(R.string.setup_background_location_desc),
                    guide = context.getString(R.string.setup_background_location_guide),
                    isSatisfied = hasBackgroundLocation(context),
                    actionLabel = context.getString(R.string.setup_grant_permission)
                )
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(
                SetupItem(
                    id = SetupItemId.NOTIFICATIONS,
                    title = context.getString(R.string.setup_notifications_title),
                    description = context.getString(R.string.setup_notifications_desc),
                    guide = context.getString(R.string.setup_notifications_guide),
                    isSatisfied = hasNotificationPermission(context),
                    actionLabel = context.getString(R.string.setup_grant_permission)
                )
            )
        }
        // Battery is satisfied when the app is already exempt from optimization or the user has
        // acknowledged the step, so an acknowledgement alone clears it while optimization stays
        // on. secondaryActionEnabled turns true only once opening the battery settings has been
        // recorded.
        add(
            SetupItem(
                id = SetupItemId.BATTERY_OPTIMIZATION,
                title = context.getString(R.string.setup_battery_title),
                description = context.getString(R.string.setup_battery_desc),
                guide = context.getString(R.string.setup_battery_guide),
                isSatisfied = isBatteryOptimizationDisabled(context) || SetupPreferences.isBatteryAcknowledged(context),
                actionLabel = context.getString(R.string.setup_open_settings),
                confirmLabel = context.getString(R.string.setup_confirm_done),
                secondaryActionEnabled = SetupPreferences.hasOpenedBatterySettings(context)
            )
        )
        // The manufacturer step exists only when DeviceBrandHelper asks for it. Its title and
        // description take the brand's display name as a format argument, and it is satisfied
        // solely by a stored acknowledgement.
        if (DeviceBrandHelper.requiresManufacturerSetup()) {
            add(
                SetupItem(
                    id = SetupItemId.MANUFACTURER_BACKGROUND,
                    title = context.getString(R.string.setup_manufacturer_title, DeviceBrandHelper.displayName()),
                    description = context.getString(R.string.setup_manufacturer_desc, DeviceBrandHelper.displayName()),
                    guide = manufacturerGuide(context),
                    isSatisfied = SetupPreferences.isManufacturerAcknowledged(context),
                    actionLabel = context.getString(R.string.setup_open_settings),
                    confirmLabel = context.getString(R.string.setup_confirm_done),
                    secondaryActionEnabled = SetupPreferences.hasOpenedManufacturerSettings(context)
                )
            )
        }
    }

    /**
     * Rebuilds the full list and requires every entry, so a step absent on this OS or device
     * cannot block the result.
     */
    fun isAllSatisfied(context: Context): Boolean = getItems(context).all { it.isSatisfied }

    /**
     * Only fine location counts; a coarse-only grant leaves this step unsatisfied.
     */
    fun hasFineLocation(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    fun hasBackgroundLocation(context: Context): Boolean {
        // Before Android 10 there is no separate background permission to check, so this reports
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // Before Android 13 notifications need no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun isBatteryOptimizationDisabled(context: Context): Boolean {
        // A missing PowerManager or an exception from the query counts as optimization already
        // disabled, which satisfies the battery step.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return runCatching {
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrDefault(true)
    }

    private fun manufacturerGuide(context: Context): String {
        // The when is used as a value, so every DeviceBrand must map to a guide; a new brand fails
        // to compile until it gets one.
        return when (DeviceBrandHelper.detect()) {
            DeviceBrand.XIAOMI -> context.getString(R.string.setup_guide_xiaomi)
            DeviceBrand.HUAWEI -> context.getString(R.string.setup_guide_huawei)
            DeviceBrand.HONOR -> context.getString(R.string.setup_guide_honor)
            DeviceBrand.SAMSUNG -> context.getString(R.string.setup_guide_samsung)
            DeviceBrand.OPPO -> context.getString(R.string.setup_guide_oppo)
            DeviceBrand.VIVO -> context.getString(R.string.setup_guide_vivo)
            DeviceBrand.ONEPLUS -> context.getString(R.string.setup_guide_oneplus)
            DeviceBrand.GENERIC -> context.getString(R.string.setup_guide_generic)
        }
    }
}
