/*
 * Shows a read-only status page built from one DriverAppStatus snapshot held in Compose state. The
 * page covers the app, the device, the trip, the location service and the sync queue.
 * DriverAppStatusProvider.load fills the snapshot when the screen is first composed, and the
 * Refresh action replaces it, which recomposes every row at once. Each section comes from
 * InfoSection, which gives a heading, its rows and a divider. Each row comes from InfoRow, with
 * the label at the start and the value at the end. The sync-state wording comes from
 * driverInfoSyncStateRes, which reads only the snapshot's fields and holds no Compose state.
 */
package com.bravorix.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The status is a snapshot: it is read when the screen opens and again only on Refresh, so the
 * trip duration shown is the one at load time and does not tick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverInfoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so load runs only on the first composition. Later recompositions keep
    // the same snapshot until the Refresh button assigns a new one.
    var status by remember { mutableStateOf(DriverAppStatusProvider.load(context)) }

    // Without this the system back would leave the activity instead of returning to the panel.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = driverInfoTitle,
                navigationIcon = {
                    IconButton(onClick = onBack) { driverInfoBackIcon() }
                },
                actions = {
                    IconButton(onClick = { status = DriverAppStatusProvider.load(context) }) {
                        // Assigning the delegated state swaps the whole snapshot, so every section
                        // shows values from the same moment.
                        driverInfoRefreshIcon()
                    }
                },
                // The refresh icon is always tinted white, so the bar needs a dark primary
                // background for it to stay visible.
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // The sections stack in the Column in the order they are called here, because
            // InfoSection adds no layout of its own.
            InfoSection(stringResource(R.string.driver_info_section_app)) {
                InfoRow(stringResource(R.string.driver_info_version_label), status.appVersion)
                InfoRow(stringResource(R.string.driver_info_installation_id), status.installationId)
            }

            InfoSection(stringResource(R.string.driver_info_section_device)) {
                // The string resource takes two arguments, the release name and the SDK level, and
                // places them in one value.
                InfoRow(
                    stringResource(R.string.driver_info_android_version),
                    stringResource(R.string.driver_info_android_version_value, status.androidVersion, status.androidSdk)
                )
                // trim() drops the gap when the brand or the model is empty.
                InfoRow(stringResource(R.string.driver_info_device), "${status.deviceBrand} ${status.deviceModel}".trim())
                InfoRow(
                    stringResource(R.string.driver_info_network),
                    stringResource(if (status.isOnline) R.string.driver_info_online else R.string.driver_info_offline)
                )
            }

            InfoSection(stringResource(R.string.driver_info_section_trip)) {
                if (status.isTripActive) {
                    // The chip goes in InfoRow's trailing slot, so it sits just after the value
                    // text and not next to the label.
                    InfoRow(stringResource(R.string.driver_info_trip_status), stringResource(R.string.driver_info_trip_active)) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        ) {
                            Text(
                                text = stringResource(R.string.driver_info_trip_active_chip),
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                            )
                        }
                    }
                    // formatDurationMs gets the raw milliseconds from the snapshot, so the
                    // duration shown is the one measured at load time.
                    InfoRow(stringResource(R.string.driver_info_trip_duration), formatDurationMs(status.tripDurationMs))
                    // A trip started offline has id 0 until the server registers it.
                    InfoRow(
                        stringResource(R.string.driver_info_server_trip_id),
                        if (status.serverTripId > 0L) status.serverTripId.toString()
                        else stringResource(R.string.driver_info_server_trip_id_pending)
                    )
                } else {
                    // With no active trip only the status row shows, and the duration and server
                    // id rows are left out.
                    InfoRow(stringResource(R.string.driver_info_trip_status), stringResource(R.string.driver_info_trip_inactive))
                }
                // This row appears whatever the trip state is, so a location service still running
                // after a trip has ended is visible here.
                InfoRow(
                    stringResource(R.string.driver_info_location_service),
                    stringResource(if (status.isLocationServiceRunning) R.string.driver_info_running else R.string.driver_info_stopped)
                )
            }

            InfoSection(stringResource(R.string.driver_info_section_sync)) {
                InfoRow(
                    stringResource(R.string.driver_info_pending_sync),
                    stringResource(R.string.driver_info_pending_count, status.pendingSyncCount)
                )
                // The string resource id comes from the pure mapping below, and only its text is
                // resolved here.
                InfoRow(stringResource(R.string.driver_info_sync_state), stringResource(driverInfoSyncStateRes(status)))
            }
        }
    }
}

/**
 * The first branch that matches decides the result, so the order of the branches is part of the
 * rule. Example: count 0, no offline flag, trip active, id 0 gives waiting_trip_id. Example: count
 * 3, online, no trip, id 42 gives partial. Example: count 2, online, no trip, id 0 skips both
 * trip-id branches and gives ready. Example: count 0 with isOfflinePending true while offline
 * gives waiting_network.
 */
internal fun driverInfoSyncStateRes(status: DriverAppStatus): Int {
    // A queued count above zero or the offline-pending flag alone is enough to count as pending.
    // Both have to be clear for nothing to be pending.
    val nothingPending = status.pendingSyncCount == 0 && !status.isOfflinePending
    // With nothing queued only the trip matters; with something queued, name what holds it back.
    return when {
        nothingPending && status.isTripActive && status.serverTripId <= 0L -> R.string.driver_info_sync_waiting_trip_id
        nothingPending && status.isTripActive -> R.string.driver_info_sync_ok
        nothingPending -> R.string.driver_info_sync_clear
        // The network check comes before the trip-id check. So while offline with something
        // pending, the result names the network even if the trip id is also missing.
        !status.isOnline -> R.string.driver_info_sync_waiting_network
        // An id of zero or below counts as not yet registered, which matches the greater-than-zero
        // test used on the screen.
        status.isTripActive && status.serverTripId <= 0L -> R.string.driver_info_sync_waiting_trip_id
        // Partial needs both queued items and a registered id. Without a registered id, queued
        // items fall through to ready.
        status.pendingSyncCount > 0 && status.serverTripId > 0L -> R.string.driver_info_sync_partial
        else -> R.string.driver_info_sync_ready
    }
}

/**
 * The heading, the content and the divider go straight into the caller's layout, with no wrapping
 * container.
 */
@Composable
private fun InfoSection(title: String, content: @Composable () -> Unit) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)
    )
    // The rows the caller passes are placed between the heading and the closing divider.
    content()
    HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
}

/**
 * The trailing slot holds an optional small badge next to the value, such as the active-trip
 * chip.
 */
@Composable
private fun InfoRow(label: String, value: String, trailing: (@Composable () -> Unit)? = null) {
    // SpaceBetween pushes the label to the start and the value group to the end of the full-width
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The spacer keeps at least 12dp between label and value, even when both texts are long
        // enough to meet.
        Spacer(modifier = Modifier.width(12.dp))
        // The value and its badge share an inner Row, so they stay together at the end edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            // Without a trailing badge no 8dp spacer is added, so the value sits flush at the end.
            if (trailing != null) {
                Spacer(modifier = Modifier.width(8.dp))
                trailing()
            }
        }
    }
}
