/*
 * Binds one setup item's action to a no-argument callback that forwards the launcher, context,
 * requestStartedAt, refreshKey and infoItem to setupChecklistContentHandleAction, with the item
 * last. ItemContentLambda gives every row's callbacks the same state holders, so all rows act on
 * one shared set of states.
 */
package com.bravorix.driver.setup

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class PermissionRequestAction(
    private val item: SetupItem,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val requestStartedAt: MutableLongState,
    private val refreshKey: MutableIntState,
    private val infoItem: MutableState<SetupItem?>
) : () -> Unit {
    override fun invoke() {
        setupChecklistContentHandleAction(
            permissionLauncher,
            context,
            requestStartedAt,
            refreshKey,
            infoItem,
            item
        )
    }
}
