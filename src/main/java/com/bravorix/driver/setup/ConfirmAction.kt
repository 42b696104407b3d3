/*
 * Turns one item's confirm callback into a no-argument function that forwards context, refreshKey
 * and item to setupChecklistContentHandleConfirm.
 */
package com.bravorix.driver.setup

import android.content.Context
import androidx.compose.runtime.MutableIntState

internal class ConfirmAction(
    private val item: SetupItem,
    private val context: Context,
    private val refreshKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        setupChecklistContentHandleConfirm(context, refreshKey, item)
    }
}
