/*
 * Collects trip action events and mirrors their results into Compose state, toasts and WebView
 * navigation. A missing server trip id is reported whatever the loading state is. Every other
 * event is handled only while a trip action is marked loading, and it clears both loading flags
 * first. Completed starts and ends reread trip and pending-sync status from
 * TripLocationController. When the server accepted the action, they also load the trip status page
 * in the WebView.
 */
package com.bravorix.driver

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bravorix.driver.location.TripActionEvent
import com.bravorix.driver.location.TripLocationController
import kotlinx.coroutines.flow.FlowCollector

internal class DriverPanelTripActionCollector(
    private val context: Context,
    private val isTripActionLoadingState: MutableState<Boolean>,
    private val hasPendingSync: MutableState<Boolean>,
    private val tripActionLoading: MutableState<Boolean>,
    private val isTripActive: MutableState<Boolean>,
    private val webView: MutableState<WebView?>
) : FlowCollector<TripActionEvent> {
    override suspend fun emit(event: TripActionEvent) {
        // This is handled before the loading check, so the toast shows even when no trip action is
        // waiting for a result.
        if (event is TripActionEvent.ServerTripIdMissing) {
            hasPendingSync.value = TripLocationController.hasPendingSync(context)
            Toast.makeText(
                context,
                context.getString(
                    R.string.trip_server_id_missing_toast,
                    event.pendingCount
                ),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Events that arrive while no action is loading are dropped, so the flags and toasts are
        // not applied twice.
        if (!isTripActionLoadingState.value) return
        isTripActionLoadingState.value = false
        tripActionLoading.value = false
        when (event) {
            is TripActionEvent.StartCompleted -> {
                isTripActive.value = TripLocationController.isTripActive(context)
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
                // A start counts as queued offline when the server call failed or gave a
                // non-positive id. For example, onlineSuccess true with tripId 0 still shows the
                // queued toast and skips the status page.
                if (!event.onlineSuccess || event.tripId <= 0) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.trip_start_offline_queued),
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (event.onlineSuccess && event.tripId > 0) {
                    webView.value?.loadUrl(
                        AppConfig.driverTripStatusUrl(
                            context,
                            type = "start",
                            tripId = event.tripId,
                            eventTimeMs = event.eventTimeMs
                        )
                    )
                }
            }
            is TripActionEvent.EndCompleted -> {
                // Ending clears the active flag locally instead of asking the controller, unlike
                // the start and failure branches.
                isTripActive.value = false
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
                // One flush is attempted. The toast appears only if pending sync is still reported
                // right after that flush, and it shows the remaining count.
                if (hasPendingSync.value) {
                    TripLocationController.flushPendingSync(context)
                    hasPendingSync.value = TripLocationController.hasPendingSync(context)
                    if (hasPendingSync.value) {
                        Toast.makeText(
                            context,
                            context.getString(
                                R.string.trip_end_pending_sync,
                                TripLocationController.pendingSyncCount(context)
                            ),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                if (event.onlineSuccess) {
                    webView.value?.loadUrl(
                        AppConfig.driverTripStatusUrl(
                            context,
                            type = "end",
                            tripId = event.tripId,
                            eventTimeMs = event.eventTimeMs
                        )
                    )
                }
            }
            // A failed start shows no toast; the trip and sync flags are reloaded from the
            // controller.
            TripActionEvent.StartFailed -> {
                isTripActive.value = TripLocationController.isTripActive(context)
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
            }
            is TripActionEvent.ServerTripIdMissing -> Unit
        }
    }
}
