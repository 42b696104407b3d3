package com.bravorix.driver

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.net.URL
import com.bravorix.driver.location.DriverTripLocationService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The fleet API stand-in of stubs/, started once on a free port; the app's API setting names it. */
object FleetApi {
    private val process: Process by lazy {
        ProcessBuilder("python3", "stubs/fleet_api.py", "--port", "0").redirectErrorStream(true).start().also { p ->
            Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
            val line = p.inputStream.bufferedReader().readLine() ?: error("stand-in did not start")
            url = line.substringAfter("listening on ").trim()
        }
    }
    lateinit var url: String

    fun start() {
        check(process.isAlive)
        System.setProperty("driver.api.url", url)
    }

    /** Requests of the given action received so far. */
    fun requests(action: String): List<JSONObject> {
        val all = JSONObject(URL(url).readText()).getJSONArray("requests")
        return (0 until all.length()).map { all.getJSONObject(it) }.filter { it.optString("action") == action }
    }
}

/** Runs the main looper until the condition holds; work on other threads gets the time it needs. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
    }
}

/** The host device on a network with internet. */
fun connectNetwork(app: Application) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Every setup step satisfied, as after the checklist, on a connected device. */
fun completeSetup(app: Application) {
    connectNetwork(app)
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS
    )
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
}

fun View.findWebView(): WebView? = when (this) {
    is WebView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
    else -> null
}

/**
 * Robolectric runs no service by itself: the trip service runs here from the intents the app
 * sends, one instance until it stops itself, as the system would.
 */
class TripServiceHost(private val app: Application) {
    private var controller: ServiceController<DriverTripLocationService>? = null
    val service: DriverTripLocationService get() = controller!!.get()

    fun deliver(intent: Intent? = shadowOf(app).nextStartedService) {
        if (controller?.let { shadowOf(it.get()).isStoppedBySelf } == true) stop()
        val running = controller ?: Robolectric.buildService(DriverTripLocationService::class.java, intent).create()
        controller = running.withIntent(intent).startCommand(0, 1)
    }

    /** Hands a fix to the service's LocationCallback, as the fused provider would. */
    fun fix(lat: Double, lng: Double) {
        val field = DriverTripLocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        val location = Location("fused").apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis() }
        (field.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
    }

    fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun stop() {
        controller?.destroy()
        controller = null
    }
}
