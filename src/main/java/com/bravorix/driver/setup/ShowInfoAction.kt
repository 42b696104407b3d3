/*
 * Callback that stores its item into the shared infoItem state when invoked.
 */
package com.bravorix.driver.setup

import androidx.compose.runtime.MutableState

internal class ShowInfoAction(
    private val item: SetupItem,
    private val infoItem: MutableState<SetupItem?>
) : () -> Unit {
    override fun invoke() { infoItem.value = item }
}
