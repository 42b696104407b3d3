package com.bravorix.driver.setup

/**
 * Makers whose background restrictions get a setup step of their own; GENERIC is every other one.
 */
enum class DeviceBrand {
    XIAOMI,
    HUAWEI,
    HONOR,
    SAMSUNG,
    OPPO,
    VIVO,
    ONEPLUS,
    GENERIC
}
