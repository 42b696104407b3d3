package com.bravorix.driver.setup

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// PLACEHOLDER
@Composable
fun SetupChecklistScreen(onContinue: () -> Unit) {
}

fun SetupStepCard(
    stepNumber: Int,
    item: SetupItem,
    isCurrent: Boolean,
    onInfo: () -> Unit,
    onAction: () -> Unit,
    onConfirm: () -> Unit,
    composer: Composer,
    changed: Int
) {
}

internal fun setupChecklistContentHandleAction(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestStartedAt: MutableLongState,
    refreshKey: MutableIntState,
    infoItem: MutableState<SetupItem?>,
    item: SetupItem
) {
}

internal fun setupChecklistContentHandleConfirm(context: Context, refreshKey: MutableIntState, item: SetupItem) {
}
