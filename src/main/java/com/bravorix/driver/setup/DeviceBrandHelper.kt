package com.bravorix.driver.setup

// PLACEHOLDER
object DeviceBrandHelper {
    fun detect(): DeviceBrand = DeviceBrand.GENERIC
    fun displayName(): String = ""
    fun requiresManufacturerSetup(): Boolean = false
}
