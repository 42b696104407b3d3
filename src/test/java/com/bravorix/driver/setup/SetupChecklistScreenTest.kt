package com.bravorix.driver.setup

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.bravorix.driver.ComposeScreen
import com.bravorix.driver.MainActivity
import com.bravorix.driver.findWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall screen, so the lazy list composes every row at once.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SetupChecklistScreenTest {
    @Test
    fun driverWorksThroughEveryStepAndEntersThePanel() {
        // A fresh install: MainActivity starts on the checklist.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val screen = ComposeScreen(activity)

        // Answers the permission request the last "Grant permission" click made. It goes through
        // the activity's result path: calling onRequestPermissionsResult directly would leave the
        // framework's one-request-at-a-time flag set, and the next request would be cancelled.
        fun answer(granted: Boolean) {
            val request = shadowOf(activity).nextStartedActivityForResult
            val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            if (granted) app.grantPermissions(*names)
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            val data = Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
            screen.idle()
        }

        for (title in listOf("Location access", "Background location", "Notifications", "Battery optimization")) {
            assertTrue(screen.texts().toString(), screen.has(title))
        }
        assertTrue(screen.has("0 of 4 steps done"))
        assertTrue(screen.has("Steps remaining: 4"))
        assertFalse(screen.enabled("Enter the panel"))

        // A refusal without a dialog sends the driver to the app settings; the step stays open.
        screen.click("Grant permission")
        answer(granted = false)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
        assertEquals("Permission denied. Allow it in the app settings.", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.has("0 of 4 steps done"))

        repeat(3) {
            screen.click("Grant permission")
            answer(granted = true)
        }
        assertFalse(screen.texts().toString(), screen.has("Grant permission"))
        assertTrue(screen.has("3 of 4 steps done"))
        assertTrue(screen.has("Steps remaining: 1"))

        // The battery step can be confirmed only after its settings were opened.
        assertFalse(screen.enabled("I did it"))
        screen.click("Open settings")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.nextStartedActivity.action)
        assertTrue(screen.enabled("I did it"))
        screen.click("I did it")

        assertTrue(screen.has("4 of 4 steps done"))
        assertEquals(4, screen.texts().count { it == "Done" })
        assertFalse(screen.has("Steps remaining"))
        assertTrue(screen.enabled("Enter the panel"))
        assertNull(activity.window.decorView.findWebView())
        screen.click("Enter the panel")
        assertNotNull(activity.window.decorView.findWebView())
    }
}
