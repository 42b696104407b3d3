/*
 * Collects device details and the app version name as string query parameters for the URL builders
 * and the status snapshot. The version comes from the package manager, which uses the flags-based
 * call on Android 13 and later. It falls back to "1.0" when the lookup throws or has no name.
 */
package com.bravorix.driver

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object DeviceInfoProvider {

    fun queryParams(context: Context): Map<String, String> {
        // buildMap keeps insertion order, so callers append these parameters as brand, model,
        // androidVersion, sdk, appNewVersion. Null Build fields become empty strings.
        return buildMap {
            put("brand", Build.MANUFACTURER ?: "")
            put("model", Build.MODEL ?: "")
            put("androidVersion", Build.VERSION.RELEASE ?: "")
            put("sdk", Build.VERSION.SDK_INT.toString())
            put("appNewVersion", appVersionName(context))
        }
    }

    fun appVersionName(context: Context): String = appVersion(context)

    private fun appVersion(context: Context): String {
        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            info.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }
}
