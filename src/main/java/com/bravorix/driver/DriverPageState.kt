/*
 * Immutable snapshot of the driver's login flag, account status and cell, each of which may be
 * null.
 */
package com.bravorix.driver

internal data class DriverPageState(
    val loggedIn: Boolean?,
    val accountStatus: String?,
    val cell: String?
)
