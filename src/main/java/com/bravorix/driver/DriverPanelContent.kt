/*
 * Hosts the fleet web panel in a WebView inside a SwipeRefreshLayout and lays native controls over
 * it. These are a trip bar, a load-progress line, overlays for being offline or a failed page, and
 * dialogs for an inactive account or device location turned off. The page reports its login and
 * account state through the JavaScript bridge, and the WebView client reports page events. Both
 * write into Compose state declared at the top. Trip and sync flags are read from
 * TripLocationController on the first composition and again on every resume, and they are also
 * handed to the TripActionEvents collector. The WebView sits in a MutableState, so the lifecycle
 * observer, network listener, back handler and dialogs can reach it once the factory has created
 * it.
 */
package com.bravorix.driver

import android.app.Activity
import android.content.IntentFilter
import android.location.LocationManager
import android.os.SystemClock
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bravorix.driver.location.DeviceLocationState
import com.bravorix.driver.location.TripActionEvents
import com.bravorix.driver.location.TripLocationController

/** The name under which the panel's pages reach BravoRixAppBridge. */
const val APP_BRIDGE_NAME = "BravoRixApp"

/** A second back press within this time closes the app. */
private const val BACK_EXIT_WINDOW_MS = 2_000L

/**
 * The driver panel: the fleet's web panel in a WebView, and, while the page reports the driver
 * logged in, the trip bar that starts and ends trips. The driver info screen opens over it.
 */
@Composable
fun DriverPanelContent() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null until the AndroidView factory runs. Every use goes through a safe call, so an event
    // that arrives before then does nothing to the page.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // A null loggedIn means the page has not reported yet. Only true shows the trip bar, so an
    // unknown state hides it just as false does.
    var pageState by remember { mutableStateOf(DriverPageState(loggedIn = null, accountStatus = null, cell = null)) }
    // Holds the 0 to 100 progress from the chrome client. The indicator appears only for values 1
    // to 99.
    var progress by remember { mutableIntStateOf(0) }
    // Set by the client's error callback and cleared when a page starts, on retry and when the
    // network returns.
    var pageError by remember { mutableStateOf(false) }
    var canGoBack by remember { mutableStateOf(false) }
    // Read once, synchronously, on the first composition. After that only the network listener and
    // the retry button change it.
    var isOnline by remember { mutableStateOf(NetworkMonitor(context).isOnline()) }
    // Zero means no earlier press. The exit branch requires a value above zero, so a first press
    // can never close the app.
    var lastBackPressMs by remember { mutableLongStateOf(0L) }
    var showDriverInfo by remember { mutableStateOf(false) }
    // Which location-off message shows: none, the one before a start, or the one during a trip.
    var locationDialogMessage by remember { mutableStateOf<Int?>(null) }
    // Read on the first composition and read again on each resume. The TripActionEvents collector
    // and the end-trip fallback also write it.
    val isTripActive = remember { mutableStateOf(TripLocationController.isTripActive(context)) }
    val hasPendingSync = remember { mutableStateOf(TripLocationController.hasPendingSync(context)) }
    // Set and cleared together with tripActionLoading. Only this holder and its partner go to the
    // event collector, and the TripBar reads the partner.
    val isTripActionLoadingState = remember { mutableStateOf(false) }
    val tripActionLoading = remember { mutableStateOf(false) }
    // Updated by the resume observer and by the location mode broadcast receiver. The effect at
    // the LaunchedEffect below keys on it.
    val isDeviceLocationEnabled = remember { mutableStateOf(DeviceLocationState.isEnabled(context)) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // WebView.onResume and onPause resume and pause work such as animations and
                // geolocation. They follow the activity here.
                Lifecycle.Event.ON_RESUME -> webView.value?.onResume()
                Lifecycle.Event.ON_PAUSE -> webView.value?.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The WebView holder is passed along with the observer and the lifecycle owner.
        WebViewLifecycleDisposable(lifecycleOwner, observer, webView)
    }
    DisposableEffect(lifecycleOwner) {
        // Trips can end or sync while the app is in the background, so the bar reads them again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // These three reads refresh the state that drives the trip bar, the offline
                // message and the location dialog.
                isTripActive.value = TripLocationController.isTripActive(context)
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
                isDeviceLocationEnabled.value = DeviceLocationState.isEnabled(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        DriverPanelLifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on Unit, so the listener is registered once for as long as this composable stays
    // composed, not once per lifecycle owner.
    DisposableEffect(Unit) {
        // Network callbacks arrive on a system thread; the WebView is only touched on the main one.
        val unregister = NetworkMonitor(context).registerListener { online ->
            ContextCompat.getMainExecutor(context).execute {
                // cameBack is computed before isOnline is overwritten. Only an offline-to-online
                // change reloads. Example: isOnline false and a callback of true gives cameBack
                // true, which clears the error and reloads. A repeated true while already online
                // only sets the flag.
                val cameBack = online && !isOnline
                isOnline = online
                if (cameBack) {
                    // The error flag is cleared first, so the error overlay does not cover the
                    // page while it reloads.
                    pageError = false
                    webView.value?.reload()
                }
            }
        }
        UnregisterDisposable(unregister)
    }
    DisposableEffect(Unit) {
        // The receiver gets the same state holder that the resume observer writes.
        val receiver = DriverPanelDeviceLocationReceiver(context, isDeviceLocationEnabled)
        // Registered as not exported, so only the system and this app can deliver to it. The
        // location mode change is a system broadcast.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(LocationManager.MODE_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ReceiverUnregisterDisposable(context, receiver)
    }
    // Collection runs for as long as this composable is composed and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        TripActionEvents.events.collect(
            DriverPanelTripActionCollector(
                context,
                isTripActionLoadingState,
                hasPendingSync,
                tripActionLoading,
                isTripActive,
                webView
            )
        )
    }
    // Reruns on every change of the location setting. The dialog opens only when location is off
    // during an active trip. That also covers the first composition when location is already off.
    // Turning location back on does not close a dialog already open.
    LaunchedEffect(isDeviceLocationEnabled.value) {
        if (!isDeviceLocationEnabled.value && isTripActive.value) {
            locationDialogMessage = R.string.location_disabled_trip_message
        }
    }

    // The order is page history first, then a second press inside the window exits, and otherwise
    // the press is recorded and the toast shows.
    BackHandler {
        val view = webView.value
        val now = SystemClock.elapsedRealtime()
        when {
            // canGoBack comes from the client callback, and view.canGoBack() is also checked live,
            // so both must agree before the page goes back.
            canGoBack && view != null && view.canGoBack() -> view.goBack()
            // Example: a press at 10,000 ms shows the toast. A press at 11,500 ms is 1,500 ms
            // later, which is under 2,000, so the app finishes. A press at 12,500 ms would be
            // 2,500 ms later and would toast again and restart the window. If the context is not
            // an Activity, nothing happens.
            lastBackPressMs > 0L && now - lastBackPressMs < BACK_EXIT_WINDOW_MS -> (context as? Activity)?.finish()
            else -> {
                lastBackPressMs = now
                Toast.makeText(context, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // safeDrawing padding keeps the bar and the page clear of the system bars and cutouts.
    Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        if (pageState.loggedIn == true) {
            TripBar(
                isTripActive = isTripActive.value,
                isLoading = tripActionLoading.value,
                hasPendingSync = hasPendingSync.value,
                onStart = {
                    if (!DeviceLocationState.isEnabled(context)) {
                        // A start with location off only opens the dialog. No loading flag is set
                        // and the controller is not called.
                        locationDialogMessage = R.string.location_disabled_start_message
                    } else {
                        // Both loading flags go up before the call, so the button is disabled at
                        // once while the start is in progress.
                        isTripActionLoadingState.value = true
                        tripActionLoading.value = true
                        // A service that is already running takes no second start.
                        if (!TripLocationController.startTrip(context)) {
                            // A false result clears both flags here. Otherwise they stay set for
                            // the event collector, which holds both of them.
                            isTripActionLoadingState.value = false
                            tripActionLoading.value = false
                        }
                    }
                },
                onEnd = {
                    isTripActionLoadingState.value = true
                    tripActionLoading.value = true
                    if (!TripLocationController.endTrip(context)) {
                        // When endTrip returns false, the flags are cleared and the bar is also
                        // marked inactive locally.
                        isTripActionLoadingState.value = false
                        tripActionLoading.value = false
                        isTripActive.value = false
                    }
                },
                onInfo = { showDriverInfo = true }
            )
        }
        // 0 and 100 are both hidden. onPageFinished sets 100, so the bar disappears even if the
        // chrome client never reports 100.
        if (progress in 1..99) {
            // The indicator takes a fraction, so a progress of 45 becomes 0.45.
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
        }
        // weight(1f) gives the page all the height left below the trip bar and the progress line.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The factory runs once, so recomposition never recreates the WebView or reloads the
            // panel.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    SwipeRefreshLayout(viewContext).apply {
                        // Inside the WebView's apply block, this is the WebView, so the layout is
                        // captured first for the client.
                        val refreshLayout = this
                        val view = WebView(viewContext).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            // The suffix is appended to the WebView's default user agent, which is
                            // kept.
                            settings.userAgentString = settings.userAgentString + AppConfig.USER_AGENT_SUFFIX
                            // The login callback reads pageState through the delegate, so each
                            // copy starts from the current value. An account with isActive false
                            // becomes the string "inactive", which the dialog further down checks.
                            addJavascriptInterface(
                                BravoRixAppBridge(
                                    onLoginStateChanged = { loggedIn ->
                                        pageState = pageState.copy(loggedIn = loggedIn)
                                        // Logged out, the trip bar goes away, so a running trip ends here.
                                        if (!loggedIn) TripLocationController.endTripIfActive(context)
                                    },
                                    onAccountStateChanged = { account ->
                                        pageState = pageState.copy(
                                            accountStatus = if (account.isActive) "active" else "inactive",
                                            cell = account.cell
                                        )
                                    }
                                ),
                                APP_BRIDGE_NAME
                            )
                            // A page start clears the error, a finished page sets progress to 100,
                            // and back availability and errors go to their own state.
                            webViewClient = BravoRixWebViewClient(
                                context = viewContext,
                                onPageStarted = { pageError = false },
                                refreshLayout = refreshLayout,
                                onPageFinished = { progress = 100 },
                                onCanGoBackChanged = { canGoBack = it },
                                onError = { pageError = true }
                            )
                            // Each progress report from the chrome client is written to progress,
                            // which drives the indicator.
                            webChromeClient = ProgressWebChromeClient { progress = it }
                            setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                                // An APK is saved under the APK type, whatever type the server sent.
                                val isApk = WebViewDownloadHelper.isApkDownload(url, contentDisposition, mimeType)
                                // Example: the server sends an APK as application/octet-stream,
                                // and it is saved as APK_MIME. Any other file keeps the type the
                                // server sent.
                                val type = if (isApk) WebViewDownloadHelper.APK_MIME else mimeType
                                WebViewDownloadHelper.enqueueDownload(viewContext, url, userAgent, contentDisposition, type)
                            }
                            // The first page is the panel URL that AppConfig builds from the
                            // context.
                            loadUrl(AppConfig.panelUrl(viewContext))
                        }
                        // The WebView is the layout's only child, so a pull-to-refresh gesture
                        // starts the reload.
                        addView(view)
                        setOnRefreshListener { view.reload() }
                        // The holder is set last, after the view is fully configured and loading,
                        // so the observers and handlers only ever see a ready WebView.
                        webView.value = view
                    }
                }
            )
            // Offline takes priority. When both flags are set, only the no-internet overlay shows.
            when {
                // With a trip active or data waiting, the message switches to the variant meant
                // for trip data. Retry checks the network again and reloads only if it is now
                // online.
                !isOnline -> PanelMessage(
                    title = stringResource(R.string.no_internet_title),
                    message = stringResource(
                        if (isTripActive.value || hasPendingSync.value) R.string.no_internet_trip_pending_message
                        else R.string.no_internet_message
                    ),
                    onRetry = {
                        isOnline = NetworkMonitor(context).isOnline()
                        if (isOnline) webView.value?.reload()
                    }
                )
                // Retry clears the error before it reloads, so the overlay goes away while the
                // page loads.
                pageError -> PanelMessage(
                    title = stringResource(R.string.page_load_error_title),
                    message = stringResource(R.string.page_load_error_message),
                    onRetry = {
                        pageError = false
                        webView.value?.reload()
                    }
                )
            }
        }
    }

    // An empty onDismissRequest means a tap outside or a back press does not close this dialog.
    // Only its two buttons do, and both reset accountStatus to null, so it shows again only when
    // the page reports inactive again.
    if (pageState.accountStatus == "inactive") {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.account_inactive_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.account_inactive_message))
                    // The cell line is added only when the page has sent a cell value.
                    pageState.cell?.let { Text(stringResource(R.string.account_inactive_cell_label, it)) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pageState = pageState.copy(accountStatus = null)
                        webView.value?.loadUrl(AppConfig.logoutUrl(context))
                    },
                    content = accountInactiveLogoutLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pageState = pageState.copy(accountStatus = null)
                        webView.value?.reload()
                    },
                    content = accountInactiveRetryLabel
                )
            }
        )
    }

    // The state holds a string resource id. The start message uses its prebuilt composable, and
    // any other id is rendered from the id itself.
    locationDialogMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { locationDialogMessage = null },
            title = locationDisabledTitle,
            text = if (message == R.string.location_disabled_start_message) locationDisabledStartMessage else {
                { Text(stringResource(message)) }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        locationDialogMessage = null
                        DeviceLocationState.openSettings(context)
                    },
                    content = locationDisabledOpenSettingsLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { locationDialogMessage = null }, content = locationDisabledDismissLabel)
            }
        )
    }

    // Composed after the panel, so its BackHandler is registered later. While it shows, it takes
    // back presses ahead of the panel's handler.
    if (showDriverInfo) {
        DriverInfoScreen(onBack = { showDriverInfo = false })
    }
}

/**
 * A single button starts or ends a trip depending on isTripActive, and it is disabled while a trip
 * action is loading.
 */
@Composable
private fun TripBar(
    isTripActive: Boolean,
    isLoading: Boolean,
    hasPendingSync: Boolean,
    onStart: () -> Unit,
    onEnd: () -> Unit,
    onInfo: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Button(
                onClick = if (isTripActive) onEnd else onStart,
                enabled = !isLoading,
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    stringResource(
                        when {
                            isLoading -> R.string.trip_action_loading
                            isTripActive -> R.string.trip_end
                            else -> R.string.trip_start
                        }
                    )
                )
            }
            // The ready hint shows only when fully idle. Example: after a trip ends with sync
            // still pending, the hint stays hidden.
            if (!isTripActive && !isLoading && !hasPendingSync) {
                Text(
                    text = stringResource(R.string.trip_control_ready),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
            }
            // The info target is a fixed 56dp box that opens the driver info screen.
            Box(modifier = Modifier.size(56.dp).clickable(onClick = onInfo)) {
                driverInfoButtonContent()
            }
        }
    }
}

/** The no-internet and page-error states, over the WebView, with a retry. */
@Composable
private fun PanelMessage(title: String, message: String, onRetry: () -> Unit) {
    // Declared after the AndroidView in the same Box, so the full-size Surface covers the page.
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            Button(onClick = onRetry) { Text(stringResource(R.string.retry)) }
        }
    }
}
