/*
 * Runs whole trips end to end through MainActivity's panel, the JavaScript bridge in its WebView,
 * the location service run by TripServiceHost, and the API started by FleetApi. Before each test
 * the API is started, setup is completed and the shared queue is emptied. After each test the
 * service is destroyed and the screen idled. A panel click only requests a service start, and
 * host.deliver() runs that intent on the service. Results are read from the WebView's last URL,
 * the API's recorded requests, toasts, notifications and TripStateStore.
 */
package com.bravorix.driver.location

import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import com.bravorix.driver.APP_BRIDGE_NAME
import com.bravorix.driver.BravoRixAppBridge
import com.bravorix.driver.ComposeScreen
import com.bravorix.driver.FleetApi
import com.bravorix.driver.InstallationIdProvider
import com.bravorix.driver.MainActivity
import com.bravorix.driver.R
import com.bravorix.driver.TripServiceHost
import com.bravorix.driver.completeSetup
import com.bravorix.driver.findWebView
import com.bravorix.driver.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TripTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = TripServiceHost(app)
    private lateinit var screen: ComposeScreen
    private lateinit var webView: WebView
    private lateinit var bridge: BravoRixAppBridge

    @Before
    fun standIn() {
        FleetApi.start()
        completeSetup(app)
        // The queue is one database per process, so rows of earlier tests are cleared.
        TripPendingQueue.get(app).run { deleteByIds(getAllPending().map { it.id }) }
    }

    @After
    fun stopService() {
        host.stop()
        // screen is set only by openPanelLoggedIn, and a test that never opens the panel leaves it
        // unset.
        if (::screen.isInitialized) screen.idle()
    }

    /**
     * Creates the activity, finds its WebView and the bridge registered under APP_BRIDGE_NAME, and
     * reports the driver as logged in the way the page would.
     */
    private fun openPanelLoggedIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = ComposeScreen(activity)
        webView = activity.window.decorView.findWebView()!!
        bridge = shadowOf(webView).getJavascriptInterface(APP_BRIDGE_NAME) as BravoRixAppBridge
        bridge.setDriverLoggedIn(true)
        screen.idle()
    }

    private fun loaded() = Uri.parse(shadowOf(webView).lastLoadedUrl)

    @Test
    fun startAndEndATripFromThePanel() {
        openPanelLoggedIn()
        screen.click("Start trip")
        // The click only records the start intent; nothing runs until deliver hands it to the
        // service.
        host.deliver()
        // The status page is loaded once the start completes, with type=start and the new trip id
        // in its query.
        waitUntil { loaded().path!!.endsWith("driver_trip_status.php") }
        val key = TripStateStore.localTripKey(app)
        val start = FleetApi.requests("start_trip").single { it.optString("localTripKey") == key }
        // The start request names the device by its installation id.
        assertEquals(InstallationIdProvider.get(app), start.getString("appID"))
        val tripId = TripStateStore.tripId(app)
        assertEquals("start", loaded().getQueryParameter("type"))
        assertEquals(tripId.toString(), loaded().getQueryParameter("tripID"))
        assertTrue(screen.has("End trip"))

        screen.click("End trip")
        host.deliver()
        waitUntil { loaded().getQueryParameter("type") == "end" }
        assertTrue(FleetApi.requests("end_trip").any { it.optLong("tripID") == tripId })
        assertEquals(tripId.toString(), loaded().getQueryParameter("tripID"))
        assertFalse(TripStateStore.isActive(app))
        assertTrue(screen.has("Start trip"))

        // The page's logged-out report ends a running trip, and with none running sends nothing.
        screen.click("Start trip")
        host.deliver()
        waitUntil { loaded().getQueryParameter("type") == "start" }
        val loggedOutTripId = TripStateStore.tripId(app)
        // A logged-out report during a trip requests a stop, and delivering it ends the trip on
        // the API and stops the service.
        bridge.setDriverLoggedIn(false)
        screen.idle()
        host.deliver()
        waitUntil { !TripStateStore.isActive(app) && !DriverTripLocationService.isRunning() }
        assertTrue(FleetApi.requests("end_trip").any { it.optLong("tripID") == loggedOutTripId })
        bridge.setDriverLoggedIn(false)
        screen.idle()
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }

    @Test
    fun locationOffShowsItsDialogBeforeAStartAndDuringATrip() {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(false)
        openPanelLoggedIn()
        screen.click("Start trip")
        assertTrue(screen.has("Turn on device location to start a trip."))
        // With location off, Start trip shows the dialog and requests no service start.
        assertEquals(null, shadowOf(app).peekNextStartedService())
        screen.click("Open settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Opening the settings also closes the dialog.
        assertFalse(screen.has("Location is off"))

        locationManager.setLocationEnabled(true)
        // The trip is already active when the panel opens. Turning location off and broadcasting
        // the mode change then brings up the in-trip dialog.
        TripStateStore.setActive(app, true, 1L, "key-on", System.currentTimeMillis())
        openPanelLoggedIn()
        locationManager.setLocationEnabled(false)
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        waitUntil { screen.has("Device location was turned off during the trip.") }
        screen.click("Not now")
        assertFalse(screen.has("Location is off"))
    }

    @Test
    fun aRestartedTripSendsTheFixesThePolicyLetsThrough() {
        val key = "key-resume-" + System.nanoTime()
        // Starting the trip on the API directly gives it a real server id, and the store then
        // records it as active since 60 s ago.
        val tripId = DriverApiClient.startTrip(app, null, System.currentTimeMillis(), key).tripId
        TripStateStore.setActive(app, true, tripId, key, System.currentTimeMillis() - 60_000)
        host.deliver(null) // a sticky restart comes with no intent
        // Waits until the service has posted a notification before fixes are handed to it.
        waitUntil { host.notificationText() != null }

        host.fix(35.70000, 51.40000) // the first fix is the anchor
        host.fix(35.70002, 51.40000) // about 2 m on: too close to send
        host.fix(35.70030, 51.40000) // about 33 m on: sent
        waitUntil { FleetApi.requests("location").any { it.optLong("tripID") == tripId } }
        val sent = FleetApi.requests("location").filter { it.optLong("tripID") == tripId }
        // Only the 33 m fix was sent, as one location request for this trip carrying that fix's
        // latitude and the trip's key.
        assertEquals(1, sent.size)
        assertEquals(35.7003, sent[0].getDouble("lat"), 1e-6)
        assertEquals(key, sent[0].getString("localTripKey"))
    }

    @Test
    fun aTripStartedWhileTheApiIsDownIsQueuedAndSyncedWhenItReturns() {
        System.setProperty("driver.api.url", "http://127.0.0.1:9/app_gate_android.php") // nothing listens
        try {
            openPanelLoggedIn()
            screen.click("Start trip")
            host.deliver()
            // The offline toast appears once the start, unable to reach the API, has been queued.
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.trip_start_offline_queued) }
            host.fix(35.7, 51.4)
            host.fix(35.7005, 51.4)
            // The fixes wait on the service's one worker thread until its 30 s startup polling ends.
            waitUntil(60_000) { TripPendingQueue.get(app).count() == 2 }
            // The notification tells the driver the service is offline and counts the waiting
            // events.
            assertTrue(host.notificationText()!!.startsWith("Offline: "))
            assertTrue(host.notificationText()!!.contains("events waiting"))
        } finally {
            // In finally, so the API setting is restored for the sync below and for later tests
            // even if an assertion fails.
            FleetApi.start()
        }
        val key = TripStateStore.localTripKey(app)
        // The periodic sync runs every 30 s on the service's main-thread timer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        waitUntil { TripPendingQueue.get(app).count() == 0 }
        assertTrue(TripStateStore.tripId(app) > 0)
        val batch = FleetApi.requests("sync_batch").last()
        val events = batch.getJSONArray("events")
        // The queue is drained and the trip has a server id. The last batch carries only this
        // trip's events, and a start_trip request with its key reached the API.
        assertTrue((0 until events.length()).all { events.getJSONObject(it).getString("localTripKey") == key })
        assertTrue(FleetApi.requests("start_trip").any { it.optString("localTripKey") == key })
    }
}
