package com.bravorix.driver

import androidx.activity.compose.setContent
import com.bravorix.driver.location.TripStateStore
import com.bravorix.driver.ui.theme.BravoRixCoTheme
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverInfoScreenTest {
    @Test
    fun showsThisInstallAndReloadsTripStateOnRefresh() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var backed = false
        // MainActivity's own content is replaced, so only the info screen is on screen.
        activity.setContent { BravoRixCoTheme { DriverInfoScreen(onBack = { backed = true }) } }
        val screen = ComposeScreen(activity)
        val shown = { text: String -> assertTrue("$text: ${screen.texts()}", screen.has(text)) }

        shown(InstallationIdProvider.get(activity))
        shown("No active trip")
        shown("Stopped")

        // Started 65 s ago; the duration is read at refresh time, so allow for a slow second.
        TripStateStore.setActiveOffline(activity, "key-1", System.currentTimeMillis() - 65_000)
        assertFalse("read before refresh", screen.has("Trip in progress"))
        screen.click("Refresh")
        shown("Trip in progress")
        shown("Waiting for server")
        assertTrue(screen.texts().toString(), screen.texts().any { it.matches(Regex("01:0[5-9]")) })
        assertFalse(screen.has("No active trip"))

        screen.click("Back")
        assertTrue(backed)
    }
}
