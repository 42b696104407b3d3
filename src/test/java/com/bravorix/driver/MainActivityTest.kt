/*
 * Drives MainActivity through Robolectric from two starting states. The first is a fresh install,
 * where the setup checklist shows. The second is a completed setup with an offline trip and one
 * queued start_trip row. There, creating the activity should sync the queue with the API started
 * by FleetApi, give the trip a server id, and start DriverTripLocationService. Each test idles the
 * Compose screen at its end.
 */
package com.bravorix.driver

import com.bravorix.driver.location.DriverTripLocationService
import com.bravorix.driver.location.TripPendingQueue
import com.bravorix.driver.location.TripStateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallStartsOnTheSetupChecklist() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeScreen(activity)
        assertTrue(screen.texts().toString(), screen.has("Set up the app"))
        screen.idle()
    }

    @Test
    fun resumeRestartsTheActiveTripAndSyncsWhatWaits() {
        FleetApi.start()
        completeSetup(app)
        val queue = TripPendingQueue.get(app).apply { deleteByIds(getAllPending().map { it.id }) }
        // A key unique to this run keeps the trip apart from rows and trips left by other tests in
        // the same API process.
        val key = "key-app-" + System.nanoTime()
        val startedAt = System.currentTimeMillis() - 60_000
        TripStateStore.setActiveOffline(app, key, startedAt)
        queue.enqueue(key, 0L, "start_trip", startedAt)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Polls, running the main looper between checks, until the queue is empty and a service
        // start has been requested.
        waitUntil { queue.count() == 0 && shadowOf(app).peekNextStartedService() != null }
        assertTrue(TripStateStore.tripId(app) > 0)
        assertEquals(DriverTripLocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The first event of some sync_batch request must carry this trip's local key, which ties
        // the sync to this trip.
        assertTrue(FleetApi.requests("sync_batch").any { it.getJSONArray("events").getJSONObject(0).getString("localTripKey") == key })
        ComposeScreen(activity).idle()
    }
}
