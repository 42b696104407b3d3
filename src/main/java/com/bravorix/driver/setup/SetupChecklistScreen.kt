package com.bravorix.driver.setup

import android.Manifest
import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravorix.driver.R

/**
 * A refusal that comes back faster than this cannot have passed through a system dialog, which
 * means the user chose "don't ask again" earlier and only the app settings can grant it now.
 */
private const val QUICK_REFUSAL_MS = 500L

/**
 * The checklist shown until every setup step is satisfied. Nothing here caches a permission or a
 * preference: the steps are read again each time refreshKey is bumped, which happens after every
 * action, every permission result and every return to the screen.
 */
@Composable
fun SetupChecklistScreen(onContinue: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val refreshKey = remember { mutableIntStateOf(0) }
    val requestStartedAt = remember { mutableLongStateOf(0L) }
    val infoItem = remember { mutableStateOf<SetupItem?>(null) }
    val items = remember(refreshKey.intValue) { SetupChecker.getItems(context) }
    val allSatisfied = remember(refreshKey.intValue) { SetupChecker.isAllSatisfied(context) }
    val satisfiedCount = items.count { it.isSatisfied }
    // The first open step is the one the user is guided to; null once all are done.
    val currentStepId = items.firstOrNull { !it.isSatisfied }?.id

    // One launcher serves every permission row, so the result cannot tell which step asked; it
    // only needs to re-read the checklist.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (isQuickRefusal(granted, requestStartedAt.longValue, SystemClock.elapsedRealtime())) {
            DeviceSettingsNavigator.openAppDetailsSettings(context)
            Toast.makeText(context, R.string.setup_permission_open_settings, Toast.LENGTH_LONG).show()
        }
        refreshKey.intValue++
    }

    // Settings screens change state outside the app, so the list is re-read on every return.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshKey.intValue++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
            Text(text = stringResource(R.string.setup_screen_title), style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            Text(text = stringResource(R.string.setup_screen_subtitle), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.setup_progress, satisfiedCount, items.size),
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { satisfiedCount.toFloat() / items.size.coerceAtLeast(1) },
                modifier = Modifier.fillMaxWidth()
            )
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The row content is a prepared lambda that remembers each row's click handlers.
                @Suppress("UNCHECKED_CAST")
                items(
                    items.size,
                    key = ItemKeyLambda({ _, item -> (item as SetupItem).id }, items),
                    contentType = ItemContentTypeLambda(items),
                    itemContent = ItemContentLambda(
                        items,
                        currentStepId,
                        context,
                        permissionLauncher,
                        infoItem,
                        requestStartedAt,
                        refreshKey
                    ) as @Composable LazyItemScope.(Int) -> Unit
                )
            }
            if (!allSatisfied) {
                Text(
                    text = stringResource(R.string.setup_complete_remaining, items.size - satisfiedCount),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                Spacer(Modifier.height(8.dp))
            }
            Button(onClick = onContinue, enabled = allSatisfied, modifier = Modifier.fillMaxWidth()) {
                Text(text = stringResource(R.string.setup_enter_panel))
            }
        }
    }

    infoItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { infoItem.value = null },
            confirmButton = {
                TextButton(onClick = { infoItem.value = null }) {
                    Text(text = stringResource(R.string.setup_info_close))
                }
            },
            icon = {
                Icon(imageVector = Icons.Filled.Info, contentDescription = stringResource(R.string.setup_info_content_description))
            },
            title = { Text(text = item.title) },
            text = { Text(text = item.guide) }
        )
    }
}

/**
 * Called from ItemContentLambda with that row's composer, so it is not @Composable itself. The
 * card is entered through a no-argument composable lambda that captures the values, because a
 * lambda with parameters does not survive the cast to the composer-taking function type.
 */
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
    val content: @Composable () -> Unit = {
        SetupStepCardContent(stepNumber, item, isCurrent, onInfo, onAction, onConfirm)
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}

@Composable
private fun SetupStepCardContent(
    stepNumber: Int,
    item: SetupItem,
    isCurrent: Boolean,
    onInfo: () -> Unit,
    onAction: () -> Unit,
    onConfirm: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Card(
        modifier = Modifier.fillMaxWidth(),
        // The current step stands out so the user sees where to go on.
        border = if (isCurrent) BorderStroke(2.dp, colors.primary) else null,
        colors = CardDefaults.cardColors(
            containerColor = if (isCurrent) colors.primaryContainer else colors.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = stepNumber.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                Text(text = item.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (item.isSatisfied) {
                    Icon(imageVector = Icons.Filled.Check, contentDescription = null, tint = colors.primary, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(text = stringResource(R.string.setup_step_done), color = colors.primary)
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(text = item.description, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            // A done step keeps only its guide; its actions would have nothing left to do.
            if (!item.isSatisfied) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onAction) { Text(text = item.actionLabel) }
                    if (item.confirmLabel != null) {
                        OutlinedButton(onClick = onConfirm, enabled = item.secondaryActionEnabled) {
                            Text(text = item.confirmLabel)
                        }
                    }
                }
            }
            TextButton(onClick = onInfo) { Text(text = stringResource(R.string.setup_show_guide)) }
        }
    }
}

/**
 * Runs a step's main action. Every path bumps refreshKey, so a step that the action already
 * satisfied, or whose confirm button it enabled, shows that at once.
 */
internal fun setupChecklistContentHandleAction(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestStartedAt: MutableLongState,
    refreshKey: MutableIntState,
    infoItem: MutableState<SetupItem?>,
    item: SetupItem
) {
    fun request(permission: String) {
        // Stamped just before launching, so the result callback can spot a refusal without dialog.
        requestStartedAt.longValue = SystemClock.elapsedRealtime()
        permissionLauncher.launch(permission)
    }
    when (item.id) {
        SetupItemId.LOCATION_FOREGROUND -> request(Manifest.permission.ACCESS_FINE_LOCATION)
        SetupItemId.LOCATION_BACKGROUND -> request(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        SetupItemId.NOTIFICATIONS -> request(Manifest.permission.POST_NOTIFICATIONS)
        // The confirm button unlocks only once the settings really opened, so the user cannot
        // confirm a screen they never saw.
        SetupItemId.BATTERY_OPTIMIZATION ->
            if (DeviceSettingsNavigator.openBatteryOptimizationSettings(context)) {
                SetupPreferences.markBatterySettingsOpened(context)
            } else {
                settingsOpenFailed(context)
            }
        SetupItemId.MANUFACTURER_BACKGROUND ->
            if (DeviceSettingsNavigator.openManufacturerBackgroundSettings(context)) {
                SetupPreferences.markManufacturerSettingsOpened(context)
            } else {
                settingsOpenFailed(context)
            }
    }
    refreshKey.intValue++
}

/**
 * Stores the user's word for the steps that no system query can check. Permission steps have no
 * confirm button, so they are left alone.
 */
internal fun setupChecklistContentHandleConfirm(context: Context, refreshKey: MutableIntState, item: SetupItem) {
    when (item.id) {
        SetupItemId.BATTERY_OPTIMIZATION -> SetupPreferences.setBatteryAcknowledged(context, true)
        SetupItemId.MANUFACTURER_BACKGROUND -> SetupPreferences.setManufacturerAcknowledged(context, true)
        else -> Unit
    }
    refreshKey.intValue++
}

/**
 * True for a refusal that returned within QUICK_REFUSAL_MS of the request, both times taken from
 * SystemClock.elapsedRealtime().
 */
internal fun isQuickRefusal(granted: Boolean, requestStartedAtMs: Long, nowMs: Long): Boolean =
    !granted && nowMs - requestStartedAtMs < QUICK_REFUSAL_MS

private fun settingsOpenFailed(context: Context) {
    Toast.makeText(context, R.string.setup_settings_open_failed, Toast.LENGTH_LONG).show()
}
