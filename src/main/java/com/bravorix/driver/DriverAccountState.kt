/*
 * Holds whether a driver account is active, plus an optional cell value.
 */
package com.bravorix.driver

data class DriverAccountState(
    val isActive: Boolean,
    val cell: String? = null
)
