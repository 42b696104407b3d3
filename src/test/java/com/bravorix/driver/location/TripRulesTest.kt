/*
 * Checks the trip rules beneath the UI. These are LocationSendPolicy's thresholds, how
 * DriverApiClient maps HTTP replies to results, and which errors it treats as retriable. They also
 * cover how TripSyncManager applies a batch reply to the queue and trip state, and how the
 * location service queues a start and an end it cannot send. The API tests point the
 * driver.api.url system property at a local HttpServer with fixed replies per path, or at the
 * server started by FleetApi. Tests that use the persistent queue clear it first.
 */
package com.bravorix.driver.location

import android.location.Location
import com.bravorix.driver.FleetApi
import com.bravorix.driver.connectNetwork
import com.bravorix.driver.waitUntil
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class TripRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fixes differ only in latitude, so latOffset alone sets the distance from the base point.
     */
    private fun fix(latOffset: Double, accuracy: Float = 5f) =
        Location("fused").apply { latitude = 35.7 + latOffset; longitude = 51.4; this.accuracy = accuracy }

    @Test
    fun sendPolicyKeepsItsAccuracyIntervalStartupAndDistanceThresholds() {
        val policy = LocationSendPolicy()
        policy.onTripStarted(null, 0L)
        // The trip starts at time 0 with no fix. An accuracy of 0 or of 30.5 m is refused, and a
        // fix at 4_999 ms is too early, while the loop below passes at 5_000 ms.
        assertFalse(policy.shouldSend(fix(0.0, accuracy = 0f), 10_000))
        assertFalse(policy.shouldSend(fix(0.0, accuracy = 30.5f), 10_000))
        assertFalse(policy.shouldSend(fix(0.0), 4_999))
        // The startup sends skip the distance check, not the interval.
        var now = 5_000L
        // In each startup round, a 30 m fix on the last sent point passes, so no distance is
        // needed. A fix 4 s later is refused even though it moved 0.001 degrees, so the interval
        // still holds.
        repeat(LocationTrackingConfig.STARTUP_SEND_COUNT) {
            assertTrue(policy.shouldSend(fix(0.0, accuracy = 30f), now))
            policy.recordSent(fix(0.0), now)
            assertFalse(policy.shouldSend(fix(0.001), now + 4_000))
            now += 5_000
        }
        // Once STARTUP_SEND_COUNT sends are made, the distance check applies, and its threshold
        // lies between the two offsets tested below.
        assertFalse(policy.isInStartupPhase())
        assertFalse(policy.shouldSend(fix(0.00012), now)) // about 13 m
        assertTrue(policy.shouldSend(fix(0.00015), now)) // about 17 m
    }

    @Test
    fun apiRepliesBecomeResultsAndOnlyPassingFailuresRetry() {
        val replies = mapOf(
            "/ok" to (200 to """{"ok":true,"tripID":5}"""),
            "/busy" to (503 to "busy"),
            "/html" to (200 to "<html>"),
            "/refused" to (200 to """{"ok":false}"""),
            "/batch" to (200 to """{"ok":true,"processedClientIds":[3,4],"tripMappings":{"k":9}}"""),
            "/batch-failed" to (500 to """{"processedClientIds":[3]}"""),
            "/rejected" to (404 to ""),
            "/earlier-trip" to (200 to """{"ok":true,"tripMappings":{"earlier":7}}"""),
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = replies.getValue(exchange.requestURI.path)
            // For an empty body the handler passes -1 as the length, which tells HttpServer that
            // no body follows.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        // Each call repoints the API setting at one path, so the syncBatch calls after a start use
        // the path that start set.
        fun start(path: String): DriverApiResult {
            System.setProperty("driver.api.url", "http://127.0.0.1:${server.address.port}$path")
            return DriverApiClient.startTrip(app, null, 1_000L, "k")
        }
        try {
            // An ok JSON reply gives success with its tripID. A 503 gives http_503, a non-JSON
            // body gives invalid_response, and ok:false gives a failure with a null error, which
            // isRetriable counts as retriable.
            assertEquals(DriverApiResult(true, 5), start("/ok"))
            assertEquals(DriverApiResult(false, error = "http_503"), start("/busy"))
            assertEquals(DriverApiResult(false, error = "invalid_response"), start("/html"))
            assertEquals(DriverApiResult(false, 0, null), start("/refused"))
            start("/batch")
            // A batch reply yields its processed ids and its key-to-trip mappings.
            assertEquals(DriverApiBatchResult(true, listOf(3L, 4L), mapOf("k" to 9L)), DriverApiClient.syncBatch(app, emptyList()))
            start("/batch-failed")
            // On a 500, the processed ids in the body are dropped and the result keeps only the
            // error.
            assertEquals(DriverApiBatchResult(false, error = "http_500"), DriverApiClient.syncBatch(app, emptyList()))
            // A 4xx with no body is final, for single calls and batches alike.
            assertEquals(DriverApiResult(false, error = "http_404"), start("/rejected"))
            assertEquals(DriverApiBatchResult(false, error = "http_404"), DriverApiClient.syncBatch(app, emptyList()))
            // An earlier trip's id is not taken for the active trip, which has no server id yet.
            start("/earlier-trip")
            connectNetwork(app)
            TripStateStore.setActiveOffline(app, "later", 1_000L)
            // The queued row belongs to key earlier while the active trip is later, so the mapping
            // earlier to 7 must not reach the active trip, whose id stays 0.
            TripPendingQueue.get(app).apply { deleteByIds(getAllPending().map { it.id }) }.enqueue("earlier", 0L, "location", 2_000L, fix(0.0))
            TripSyncManager.sync(app)
            assertEquals(0L, TripStateStore.tripId(app))
            server.stop(0)
            // With the server stopped, the same call fails with network_error.
            assertEquals(DriverApiResult(false, error = "network_error"), start("/ok"))
        } finally {
            server.stop(0)
        }
        FleetApi.start()
        // An end for a trip id the API does not know comes back as unknown_trip.
        val unknownTrip = DriverApiClient.endTrip(app, 999_999L, null, 1_000L, null)
        assertEquals("unknown_trip", unknownTrip.error)

        // Null, empty, transport and parse errors, 5xx and http_0 are retriable; unknown_trip and
        // http_404 are not.
        for (error in listOf(null, "", "network_error", "invalid_response", "http_503", "http_0")) {
            assertTrue(error.toString(), DriverApiClient.isRetriable(error))
        }
        for (error in listOf("unknown_trip", "http_404")) assertFalse(error, DriverApiClient.isRetriable(error))
    }

    @Test
    fun syncDeletesWhatTheServerProcessedAndGivesTheTripItsId() {
        FleetApi.start()
        connectNetwork(app)
        val queue = TripPendingQueue.get(app).apply { deleteByIds(getAllPending().map { it.id }) }
        val key = "key-sync-" + System.nanoTime()
        TripStateStore.setActiveOffline(app, key, 1_000L)
        queue.enqueue(key, 0L, "start_trip", 1_000L)
        queue.enqueue(key, 0L, "location", 2_000L, fix(0.0))
        // This trip gets a start and one location row, and a row under a key the API has never
        // seen is queued beside them.
        val stranger = queue.enqueue("key-unknown-" + System.nanoTime(), 0L, "location", 3_000L, fix(0.0))

        // sync reports false while any row is left, and it deletes only the rows the API
        // processed.
        assertFalse(TripSyncManager.sync(app)) // the stranger's row stays
        assertEquals(listOf(stranger), queue.getAllPending().map { it.id })
        // The API's state lists its trips. The one with this key must give the id the store now
        // holds, with the offline flag cleared and one point from the location row.
        val trips = JSONObject(java.net.URL(FleetApi.url).readText()).getJSONArray("trips")
        val trip = (0 until trips.length()).map { trips.getJSONObject(it) }.single { it.optString("localTripKey") == key }
        assertEquals(trip.getLong("id"), TripStateStore.tripId(app))
        assertFalse(TripStateStore.isOfflinePending(app))
        assertEquals(1, trip.getJSONArray("points").length())
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun offlineStartAndEndAreQueuedWithoutTheServer() {
        val events = mutableListOf<TripActionEvent>()
        // UNDISPATCHED on Unconfined subscribes before launch returns, so no event emitted
        // afterwards is missed.
        val collecting = GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            TripActionEvents.events.collect { events += it }
        }
        FleetApi.start()
        TripPendingQueue.get(app).run { deleteByIds(getAllPending().map { it.id }) }
        val host = com.bravorix.driver.TripServiceHost(app)
        try {
            // No network: the start never reaches the API.
            host.deliver(android.content.Intent(DriverTripLocationService.ACTION_START))
            waitUntil { events.any { it is TripActionEvent.StartCompleted } }
            // The trip has no server id yet, and the panel hears that too.
            assertEquals(TripActionEvent.ServerTripIdMissing(pendingCount = 1), events[0])
            // The start event carries the time the store recorded as the trip's start.
            assertEquals(TripActionEvent.StartCompleted(onlineSuccess = false, eventTimeMs = TripStateStore.tripStartTimeMs(app)), events[1])
            val key = TripStateStore.localTripKey(app)!!
            assertTrue(TripStateStore.isOfflinePending(app))
            assertEquals(listOf("start_trip"), TripPendingQueue.get(app).getAllPending().map { it.action })

            // The stop queues end_trip under the same key and clears both the active flag and the
            // key.
            host.deliver(android.content.Intent(DriverTripLocationService.ACTION_STOP))
            waitUntil { events.size == 3 }
            assertFalse((events[2] as TripActionEvent.EndCompleted).onlineSuccess)
            assertEquals(listOf("start_trip", "end_trip"), TripPendingQueue.get(app).getAllPending().map { it.action })
            assertTrue(TripPendingQueue.get(app).getAllPending().all { it.localTripKey == key })
            assertFalse(TripStateStore.isActive(app))
            assertNull(TripStateStore.localTripKey(app))
        } finally {
            // Cancelling the collector and destroying the service keep them from running into
            // later tests.
            collecting.cancel()
            host.stop()
        }
    }
}
