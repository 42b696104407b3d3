/*
 * Batch sync outcome: acknowledged client ids, trip mappings and an error code.
 */
package com.bravorix.driver.location

data class DriverApiBatchResult(
    val ok: Boolean,
    val processedClientIds: List<Long> = emptyList(),
    val tripMappings: Map<String, Long> = emptyMap(),
    val error: String? = null,
)
