/*
 * Outcome of one driver API call; tripId 0 means none returned.
 */
package com.bravorix.driver.location

data class DriverApiResult(val ok: Boolean, val tripId: Long = 0, val error: String? = null)
