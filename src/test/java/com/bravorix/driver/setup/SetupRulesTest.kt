package com.bravorix.driver.setup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * A refresh key outside Compose's snapshot system. A write to a real snapshot state with no
 * composition alive leaves Compose's shared main-thread dispatcher waiting on a task that the end
 * of the test drops, and Compose screens in later tests of the same JVM then never recompose.
 */
private class PlainIntState : MutableIntState {
    override var intValue = 0
    override fun component1() = intValue
    override fun component2(): (Int) -> Unit = { intValue = it }
}

// Runs on SDK 35 only (robolectric.properties), where every permission step applies.
@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun item(id: SetupItemId) = SetupChecker.getItems(app).single { it.id == id }

    @Test
    fun genericDeviceGetsNoMakerStepAndFallsBackToAppDetails() {
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setBrand("google")

        assertEquals(
            listOf(
                SetupItemId.LOCATION_FOREGROUND,
                SetupItemId.LOCATION_BACKGROUND,
                SetupItemId.NOTIFICATIONS,
                SetupItemId.BATTERY_OPTIMIZATION
            ),
            SetupChecker.getItems(app).map { it.id }
        )
        // Asked from the application context, the settings screen needs a task of its own.
        assertTrue(DeviceSettingsNavigator.openManufacturerBackgroundSettings(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:${app.packageName}", started.dataString)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun xiaomiSubBrandGetsMakerStepUntilTheDriverConfirms() {
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")

        val step = SetupChecker.getItems(app).last()
        assertEquals(SetupItemId.MANUFACTURER_BACKGROUND, step.id)
        assertEquals("Xiaomi background settings", step.title)
        assertEquals("Enable Autostart and set Battery saver to No restrictions.", step.guide)
        assertFalse(step.isSatisfied)
        assertTrue(DeviceSettingsNavigator.openManufacturerBackgroundSettings(app))
        assertEquals(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            shadowOf(app).nextStartedActivity.component
        )

        val refreshKey = PlainIntState()
        setupChecklistContentHandleConfirm(app, refreshKey, step)
        assertTrue(item(SetupItemId.MANUFACTURER_BACKGROUND).isSatisfied)
        assertFalse(SetupChecker.isAllSatisfied(app))
        assertEquals(1, refreshKey.intValue)
    }

    @Test
    fun batteryStepIsDoneWhenTheSystemExemptsTheApp() {
        assertFalse(item(SetupItemId.BATTERY_OPTIMIZATION).isSatisfied)
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(item(SetupItemId.BATTERY_OPTIMIZATION).isSatisfied)
    }
}
