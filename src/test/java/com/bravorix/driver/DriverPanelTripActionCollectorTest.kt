/*
 * Tests how DriverPanelTripActionCollector turns trip action events into the panel's state flags,
 * toasts and WebView loads. Each test builds the collector over plain Compose states and a
 * Robolectric WebView. emit first sets both loading flags to say whether an action is running,
 * then hands the event to the collector. Results are read from the state values, the latest toast
 * and the WebView's last loaded URL. After each test the main looper is drained.
 */
package com.bravorix.driver

import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import com.bravorix.driver.location.TripActionEvent
import com.bravorix.driver.location.TripPendingQueue
import com.bravorix.driver.location.TripStateStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriverPanelTripActionCollectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val loadingGate = mutableStateOf(false)
    private val loading = mutableStateOf(false)
    private val pending = mutableStateOf(false)
    private val active = mutableStateOf(false)
    private val webView = WebView(app)
    /**
     * The collector takes the states in the order loadingGate, pending, loading, active, which
     * differs from their declaration order, so a swapped argument would make the assertions read
     * the wrong flag.
     */
    private val collector = DriverPanelTripActionCollector(app, loadingGate, pending, loading, active, mutableStateOf(webView))

    /**
     * duringAction writes both loading flags before the event, so each call picks whether the
     * collector sees an action in progress; runBlocking lets the suspend emit finish before the
     * assertions run.
     */
    private fun emit(event: TripActionEvent, duringAction: Boolean = true) = runBlocking {
        loadingGate.value = duringAction
        loading.value = duringAction
        collector.emit(event)
    }

    /** Compose's main dispatcher stalls for later tests if a run is left queued. */
    @After
    fun idleMainThread() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null when the WebView has loaded nothing, which is how the tests check that no status page
     * was opened.
     */
    private fun loaded() = shadowOf(webView).lastLoadedUrl?.let(Uri::parse)

    @Test
    fun completionsCountOnlyWhileAnActionRuns() {
        // With no action running, even a successful start loads no page.
        emit(TripActionEvent.StartCompleted(onlineSuccess = true, tripId = 7L, eventTimeMs = 1_000L), duringAction = false)
        assertNull(loaded())

        // During an action, a failed start clears both loading flags and shows no toast.
        emit(TripActionEvent.StartFailed)
        assertFalse(loading.value || loadingGate.value)
        assertNull(ShadowToast.getLatestToast())

        // The missing-id warning is shown whatever runs, and leaves the loading state alone.
        emit(TripActionEvent.ServerTripIdMissing(pendingCount = 3))
        // The toast text carries the pending count, here 3; loading stays true because emit set it
        // and this event leaves it.
        assertEquals(app.getString(R.string.trip_server_id_missing_toast, 3), ShadowToast.getTextOfLatestToast())
        assertTrue(loading.value)
    }

    @Test
    fun aStartAnsweredWithoutServerTripIdCountsAsQueuedOffline() {
        TripStateStore.setActiveOffline(app, "key-c", 1_000L)
        // The store holds an offline active trip and the reply carries tripId 0, so the online
        // success counts as queued: the offline toast shows, the trip is marked active, and no
        // status page loads.
        emit(TripActionEvent.StartCompleted(onlineSuccess = true, tripId = 0L, eventTimeMs = 1_000L))
        assertEquals(app.getString(R.string.trip_start_offline_queued), ShadowToast.getTextOfLatestToast())
        assertTrue(active.value)
        assertNull(loaded())
    }

    @Test
    fun endsClearTheTripAndTellWhatStillWaits() {
        active.value = true
        System.setProperty("driver.api.url", "http://127.0.0.1:9/app_gate_android.php") // the API is down
        // The queue persists across tests, so it is emptied first; then one end_trip row makes the
        // pending count exactly 1.
        val queue = TripPendingQueue.get(app).apply { deleteByIds(getAllPending().map { it.id }) }
        queue.enqueue("key-e", 0L, "end_trip", 3_000L)
        // An offline end clears active and sets pending, and the toast reports the one waiting
        // row.
        emit(TripActionEvent.EndCompleted(onlineSuccess = false, eventTimeMs = 3_000L))
        assertFalse(active.value)
        assertTrue(pending.value)
        assertEquals(app.getString(R.string.trip_end_pending_sync, 1), ShadowToast.getTextOfLatestToast())
        assertNull(loaded())

        queue.deleteByIds(queue.getAllPending().map { it.id })
        // With the queue empty again, an online end with tripId 8 clears pending and loads the
        // status page with type=end and tripID=8.
        emit(TripActionEvent.EndCompleted(onlineSuccess = true, tripId = 8L, eventTimeMs = 4_000L))
        assertFalse(pending.value)
        assertEquals("end", loaded()!!.getQueryParameter("type"))
        assertEquals("8", loaded()!!.getQueryParameter("tripID"))
    }
}
