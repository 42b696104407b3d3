package com.bravorix.driver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravorix.driver.location.TripLocationController
import com.bravorix.driver.setup.SetupChecker
import com.bravorix.driver.setup.SetupChecklistScreen
import kotlin.concurrent.thread

/**
 * The setup checklist until the driver enters the panel from it, or straight to the panel when setup
 * is already complete. A step that stops being satisfied (a permission revoked in the system
 * settings) brings the checklist back on the next resume.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var showPanel by remember { mutableStateOf(SetupChecker.isAllSatisfied(context)) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (!SetupChecker.isAllSatisfied(context)) showPanel = false
                // Sync and registration call the API, so they stay off the main thread.
                val appContext = context.applicationContext
                thread(name = "trip-resume") {
                    TripLocationController.resumeTripIfNeeded(appContext)
                    TripLocationController.syncPendingIfOnline(appContext)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AppRootLifecycleObserverDisposable(lifecycleOwner, observer)
    }

    if (showPanel) {
        driverPanelContent()
    } else {
        SetupChecklistScreen(onContinue = { showPanel = true })
    }
}
