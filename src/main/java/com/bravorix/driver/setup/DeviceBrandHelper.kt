package com.bravorix.driver.setup

import android.os.Build
import java.util.Locale

/**
 * Reads the maker from Build on every call, so it always reflects the running device.
 */
object DeviceBrandHelper {
    fun detect(): DeviceBrand {
        // Sub-brands such as Redmi, Poco, Realme and iQOO ship their parent's system software, so
        // both MANUFACTURER and BRAND are checked and they map to the parent's settings.
        val names = listOf(Build.MANUFACTURER, Build.BRAND).map { it.orEmpty().lowercase(Locale.ROOT) }
        fun any(vararg keys: String) = names.any { it in keys }
        return when {
            any("xiaomi", "redmi", "poco") -> DeviceBrand.XIAOMI
            any("huawei") -> DeviceBrand.HUAWEI
            any("honor") -> DeviceBrand.HONOR
            any("samsung") -> DeviceBrand.SAMSUNG
            any("oppo", "realme") -> DeviceBrand.OPPO
            any("vivo", "iqoo") -> DeviceBrand.VIVO
            any("oneplus") -> DeviceBrand.ONEPLUS
            else -> DeviceBrand.GENERIC
        }
    }

    /**
     * Shown inside the manufacturer step's title and description, so GENERIC falls back to the
     * maker's own name rather than an enum name.
     */
    fun displayName(): String = when (detect()) {
        DeviceBrand.XIAOMI -> "Xiaomi"
        DeviceBrand.HUAWEI -> "Huawei"
        DeviceBrand.HONOR -> "Honor"
        DeviceBrand.SAMSUNG -> "Samsung"
        DeviceBrand.OPPO -> "OPPO"
        DeviceBrand.VIVO -> "vivo"
        DeviceBrand.ONEPLUS -> "OnePlus"
        DeviceBrand.GENERIC -> Build.MANUFACTURER.orEmpty().replaceFirstChar { it.titlecase(Locale.ROOT) }
    }

    fun requiresManufacturerSetup(): Boolean = detect() != DeviceBrand.GENERIC
}
