package com.bravorix.driver.setup

/**
 * confirmLabel and secondaryActionEnabled default to null and false when omitted.
 */
data class SetupItem(
    val id: SetupItemId,
    val title: String,
    val description: String,
    val guide: String,
    val isSatisfied: Boolean,
    val actionLabel: String,
    val confirmLabel: String? = null,
    val secondaryActionEnabled: Boolean = false
)
