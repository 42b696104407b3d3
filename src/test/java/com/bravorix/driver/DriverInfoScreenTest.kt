/*
 * Runs the driver info screen inside MainActivity under Robolectric, with setup already complete.
 * The page bridge reports a logged-in driver, and the test opens the info screen from the trip
 * bar. It checks the empty trip state, then an offline trip that is picked up only on Refresh,
 * then the way back.
 */
package com.bravorix.driver

import com.bravorix.driver.location.TripStateStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverInfoScreenTest {
    @Test
    fun showsThisInstallAndReloadsTripStateOnRefresh() {
        completeSetup(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeScreen(activity)
        val shown = { text: String -> assertTrue("$text: ${screen.texts()}", screen.has(text)) }
        // Logging in through the page's bridge object is what brings up the trip bar and its Info
        // button.
        val webView = activity.window.decorView.findWebView()!!
        (shadowOf(webView).getJavascriptInterface(APP_BRIDGE_NAME) as BravoRixAppBridge).setDriverLoggedIn(true)
        // The driver opens the info screen from the trip bar.
        screen.click("Info")

        shown(InstallationIdProvider.get(activity))
        shown("No active trip")
        shown("Stopped")

        // Started 65 s ago; the duration is read at refresh time, so allow for a slow second.
        TripStateStore.setActiveOffline(activity, "key-1", System.currentTimeMillis() - 65_000)
        // Writing to the store alone changes nothing on screen; the info screen keeps what it last
        // read.
        assertFalse("read before refresh", screen.has("Trip in progress"))
        screen.click("Refresh")
        shown("Trip in progress")
        shown("Waiting for server")
        // The trip is stored as started 65 s ago, which shows as 01:05; the pattern also accepts
        // up to 01:09 for a slow run.
        assertTrue(screen.texts().toString(), screen.texts().any { it.matches(Regex("01:0[5-9]")) })
        assertFalse(screen.has("No active trip"))

        screen.click("Back")
        // Back closes the info screen, so the installation id is gone and the trip bar is back.
        assertFalse(screen.has(InstallationIdProvider.get(activity)))
        shown("Start trip")
    }
}
