/*
 * Identifies which of the five setup checks each SetupItem describes.
 */
package com.bravorix.driver.setup

enum class SetupItemId {
    LOCATION_FOREGROUND,
    LOCATION_BACKGROUND,
    NOTIFICATIONS,
    BATTERY_OPTIMIZATION,
    MANUFACTURER_BACKGROUND
}
