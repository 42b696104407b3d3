/*
 * Runs a foreground service that records a driver's trip: it starts the trip with the server or
 * offline, streams fused location updates through a send policy, queues failed events for later
 * sync, and ends the trip. onStartCommand dispatches START and STOP intents, or resumes a trip
 * from TripStateStore after a restart. Blocking work runs on one single-thread worker, and a
 * main-thread handler posts maintenance every 30 seconds. tripId, localTripKey and tracking are
 * shared between these paths. The stopping and starting flags keep starts and stops from
 * overlapping.
 */
package com.bravorix.driver.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import com.bravorix.driver.MainActivity
import com.bravorix.driver.NetworkMonitor
import com.bravorix.driver.R
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class DriverTripLocationService : Service() {

    /**
     * One thread runs every submitted task in order, so the tasks' writes to tripId, localTripKey
     * and tracking never interleave with each other.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val sendPolicy = LocationSendPolicy()
    /**
     * Set by stopTrip or stopSelfSafely and cleared only in onCreate; while true, start requests
     * and location sends are ignored.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Blocks a second ACTION_START while the first start task is still queued or running on the
     * worker; cleared in that task's finally block.
     */
    private val starting = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var fusedClient: FusedLocationProviderClient
    private lateinit var networkMonitor: NetworkMonitor
    /**
     * Holds the unregister function returned by the network monitor; onDestroy invokes it and
     * clears it.
     */
    private var unregisterNetworkListener: (() -> Unit)? = null

    /**
     * 0 means no server trip id yet, so the trip is known only by localTripKey.
     */
    private var tripId: Long = 0L
    private var localTripKey: String? = null
    private var tracking = false
    /**
     * Time of the last ServerTripIdMissing event, used to allow at most one such event per five
     * minutes.
     */
    private var lastServerTripIdWarningMs: Long = 0L

    /**
     * Runs on the main looper and hands maintenance to the worker, then reposts itself. Once
     * stopping is set or tracking is false, it stops rescheduling and the chain dies out.
     */
    private val periodicSyncRunnable = object : Runnable {
        override fun run() {
            if (stopping.get() || !tracking) return
            worker.execute { runPeriodicSyncMaintenance() }
            mainHandler.postDelayed(this, PERIODIC_SYNC_MS)
        }
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest location in a batch is handled; a result without one is ignored.
            val location = result.lastLocation ?: return
            handleLocationUpdate(location)
        }
    }

    override fun onCreate() {
        super.onCreate()
        stopping.set(false)
        starting.set(false)
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        networkMonitor = NetworkMonitor(this)
        createNotificationChannel()
        running = true
        // On every connectivity change the worker refreshes the notification text. When online, it
        // first syncs and then reloads tripId from the store, because the sync may have stored a
        // server id.
        unregisterNetworkListener = networkMonitor.registerListener { online ->
            worker.execute {
                if (online) {
                    TripSyncManager.syncIfNeeded(this)
                    tripId = TripStateStore.tripId(this)
                }
                updateNotification()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered on a sticky restart, falls through to the resume logic
        // below.
        when (intent?.action) {
            ACTION_STOP -> {
                stopTrip()
                return START_NOT_STICKY
            }
            ACTION_START -> {
                // A start that arrives after a stop has begun is refused, and START_NOT_STICKY
                // keeps the system from recreating the service.
                if (stopping.get()) return START_NOT_STICKY
                beginTrip()
                return START_STICKY
            }
        }

        if (stopping.get()) return START_NOT_STICKY

        // With no known action, the persisted state decides: an active trip is resumed, otherwise
        // the service shuts down.
        return if (TripStateStore.isActive(this)) {
            resumeTrip()
            START_STICKY
        } else {
            stopSelfSafely()
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        mainHandler.removeCallbacks(periodicSyncRunnable)
        unregisterNetworkListener?.invoke()
        unregisterNetworkListener = null
        removeLocationUpdates()
        // shutdown lets already queued tasks finish but accepts no new ones, so listener and
        // location callbacks must be removed first.
        worker.shutdown()
        running = false
        super.onDestroy()
    }

    private fun beginTrip() {
        // Ignored if already tracking or if another start is in flight.
        if (tracking || !starting.compareAndSet(false, true)) return
        // Enters the foreground on the calling thread before any blocking network or location work
        // is queued.
        promoteToForeground()
        worker.execute {
            try {
            if (stopping.get()) return@execute
            TripSyncManager.syncIfNeeded(this)
            val now = System.currentTimeMillis()
            // Random key that identifies the trip locally; it is sent with the start call and keys
            // queued events when no server id exists.
            val tripKey = UUID.randomUUID().toString()
            localTripKey = tripKey

            // When offline, the server call is skipped entirely.
            if (!networkMonitor.isOnline()) {
                activateOfflineTrip(tripKey, now)
                TripActionEvents.emit(
                    TripActionEvent.StartCompleted(
                        onlineSuccess = false,
                        eventTimeMs = now,
                    )
                )
                return@execute
            }

            val lastLocation = fetchLastKnownLocation()
            sendPolicy.onTripStarted(lastLocation, now)

            val result = DriverApiClient.startTrip(this, lastLocation, now, tripKey)
            // Three outcomes. An ok result with a positive id gives an online trip. An ok result
            // without an id, or a retriable error, gives an offline trip keyed by tripKey.
            // Anything else emits StartFailed and shuts down.
            if (result.ok && result.tripId > 0) {
                tripId = result.tripId
                TripStateStore.setActive(this, true, tripId, tripKey, now)
                TripActionEvents.emit(
                    TripActionEvent.StartCompleted(
                        onlineSuccess = true,
                        tripId = tripId,
                        eventTimeMs = now,
                    )
                )
                lastLocation?.let { sendPolicy.ensureAnchor(it) }
                startLocationUpdates()
                tracking = true
                schedulePeriodicSync()
                flushStartupLocations()
                updateNotification()
                // Runs maintenance right away on the worker instead of waiting for the first
                // 30-second tick.
                runPeriodicSyncMaintenance()
            } else if (result.ok || DriverApiClient.isRetriable(result.error)) {
                activateOfflineTrip(tripKey, now, lastLocation)
                TripActionEvents.emit(
                    TripActionEvent.StartCompleted(
                        onlineSuccess = false,
                        tripId = result.tripId,
                        eventTimeMs = now,
                    )
                )
            } else {
                TripActionEvents.emit(TripActionEvent.StartFailed)
                // stopSelfSafely sets stopping, so this instance refuses later start requests.
                stopSelfSafely()
            }
            } finally {
                // Clears the flag on every exit, including the early offline return and
                // exceptions.
                starting.set(false)
            }
        }
    }

    /**
     * Marks the trip active with tripId 0 and queues a start_trip event with the location so a
     * later sync can register it. It then starts tracking as the online path does. A null
     * lastLocation triggers a fresh fetch.
     */
    private fun activateOfflineTrip(tripKey: String, now: Long, lastLocation: Location? = null) {
        tripId = 0L
        localTripKey = tripKey
        TripStateStore.setActiveOffline(this, tripKey, now)
        val location = lastLocation ?: fetchLastKnownLocation()
        sendPolicy.onTripStarted(location, now)
        TripPendingQueue.get(this).enqueue(tripKey, 0L, ACTION_START_TRIP, now, location)
        location?.let { sendPolicy.ensureAnchor(it) }
        startLocationUpdates()
        tracking = true
        schedulePeriodicSync()
        flushStartupLocations()
        updateNotification()
        // tripId is 0 and the trip is active here, so a warning goes out unless one was emitted
        // within five minutes.
        maybeEmitServerTripIdMissing()
    }

    private fun resumeTrip() {
        // Already tracking: only the foreground state and notification are refreshed.
        if (tracking) {
            promoteToForeground()
            updateNotification()
            return
        }
        tripId = TripStateStore.tripId(this)
        localTripKey = TripStateStore.localTripKey(this)
        // Neither a server id nor a local key is persisted, so there is nothing to resume.
        if (tripId <= 0L && localTripKey.isNullOrBlank()) {
            stopSelfSafely()
            return
        }
        promoteToForeground()
        worker.execute {
            // Syncs first, then rereads both ids, because the sync may have filled in the server
            // id.
            TripSyncManager.syncIfNeeded(this)
            tripId = TripStateStore.tripId(this)
            localTripKey = TripStateStore.localTripKey(this)
            // Passes the persisted trip start time rather than the current time.
            sendPolicy.onTripResumed(fetchLastKnownLocation(), TripStateStore.tripStartTimeMs(this))
            startLocationUpdates()
            tracking = true
            schedulePeriodicSync()
            updateNotification()
            runPeriodicSyncMaintenance()
        }
    }

    private fun stopTrip() {
        // Only the first stop request proceeds; repeats are no-ops.
        if (!stopping.compareAndSet(false, true)) return

        mainHandler.removeCallbacks(periodicSyncRunnable)
        worker.execute {
            val lastLocation = fetchLastKnownLocation()
            val now = System.currentTimeMillis()
            val tripToEnd = tripId.takeIf { it > 0L } ?: TripStateStore.tripId(this)
            val tripKey = localTripKey ?: TripStateStore.localTripKey(this)

            // Tries to obtain a server id before ending. A positive stored id then takes
            // precedence over the in-memory or earlier stored one.
            TripRegistrationHelper.ensureServerTripRegistered(this)
            val registeredTripId = TripStateStore.tripId(this)
            tripId = registeredTripId
            val resolvedTripId = if (registeredTripId > 0L) registeredTripId else tripToEnd
            var ended = true

            // No id and no key leaves nothing to end, so the trip is reported as not ended.
            if (resolvedTripId <= 0L && tripKey.isNullOrBlank()) {
                ended = false
            } else {
                val online = networkMonitor.isOnline()
                val result = DriverApiClient.endTrip(
                    this,
                    if (tripId > 0) tripId else resolvedTripId,
                    lastLocation,
                    now,
                    tripKey,
                )
                // Queue the end event for later sync when the call failed or the device was offline
                if (!result.ok || !online) {
                    // The local key is used first, otherwise "trip_" plus the id, for example
                    // "trip_42". If neither exists, nothing is queued, but ended is still false.
                    val key = tripKey ?: if (resolvedTripId > 0) "trip_$resolvedTripId" else null
                    if (key != null) {
                        TripPendingQueue.get(this).enqueue(
                            key,
                            if (tripId > 0) tripId else resolvedTripId,
                            ACTION_END_TRIP,
                            now,
                            lastLocation,
                        )
                        TripStateStore.setOfflinePending(this, true)
                    }
                    ended = false
                }
            }

            // Pending events are pushed before the trip state is cleared below.
            TripSyncManager.syncAllPending(this)
            TripSyncManager.syncIfNeeded(this)

            removeLocationUpdates()
            sendPolicy.reset()
            tracking = false
            // The trip state is cleared even when the end event is still queued.
            TripStateStore.clear(this)
            tripId = 0L
            localTripKey = null

            TripActionEvents.emit(
                TripActionEvent.EndCompleted(
                    onlineSuccess = ended,
                    tripId = resolvedTripId,
                    eventTimeMs = now,
                )
            )
            stopForeground(STOP_FOREGROUND_REMOVE)
            running = false
            // Called only after the end event is emitted; stopSelf leads to onDestroy, which shuts
            // down the worker.
            stopSelf()
        }
    }

    private fun handleLocationUpdate(location: Location) {
        // Callbacks arrive on the main looper, so the network send is moved to the worker.
        worker.execute {
            trySendLocation(location, System.currentTimeMillis())
        }
    }

    // Polls the last known location during the startup phase until the policy leaves it or the deadline passes
    private fun flushStartupLocations() {
        worker.execute {
            // Polls every 5 seconds for up to 30 seconds, so about six attempts at most.
            val deadline = System.currentTimeMillis() + STARTUP_BURST_MS
            while (sendPolicy.isInStartupPhase() && System.currentTimeMillis() < deadline) {
                if (stopping.get() || !tracking) return@execute
                fetchLastKnownLocation()?.let { location ->
                    trySendLocation(location, System.currentTimeMillis())
                }
                if (!sendPolicy.isInStartupPhase()) break
                try {
                    Thread.sleep(STARTUP_BURST_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return@execute
                }
            }
            // Ends the startup phase even when the deadline, rather than the policy, ended the
            // loop.
            sendPolicy.cancelStartupPhase()
        }
    }

    private fun trySendLocation(location: Location, nowMs: Long) {
        if (stopping.get()) return
        // In-memory values take precedence, with the store as fallback; a trip with neither id nor
        // key sends nothing.
        var id = tripId.takeIf { it > 0L } ?: TripStateStore.tripId(this)
        val key = localTripKey ?: TripStateStore.localTripKey(this)
        if (id <= 0L && key.isNullOrBlank()) return

        // The anchor is set before the send decision, so the first point of a trip still gets one.
        sendPolicy.ensureAnchor(location)
        if (!sendPolicy.shouldSend(location, nowMs)) return

        // When online but still without a server id, registration is attempted before sending.
        if (id <= 0L && networkMonitor.isOnline()) {
            TripRegistrationHelper.ensureServerTripRegistered(this)
            id = TripStateStore.tripId(this)
            if (id > 0L) tripId = id
        }

        val result = DriverApiClient.sendLocation(
            this,
            id,
            location,
            nowMs,
            key,
        )

        if (result.ok) {
            // A trip id returned with the location reply is adopted and persisted.
            if (result.tripId > 0) {
                tripId = result.tripId
                TripStateStore.updateTripId(this, result.tripId)
            }
            sendPolicy.recordSent(location, nowMs)
        } else {
            // With neither key nor id, the method returns without queueing.
            val queueKey = key ?: if (id > 0) "trip_$id" else return
            TripPendingQueue.get(this).enqueue(
                queueKey,
                id,
                ACTION_LOCATION,
                nowMs,
                location,
                if (location.hasSpeed()) location.speed.toDouble() else null,
            )
            TripStateStore.setOfflinePending(this, true)
            // Recorded as sent even on failure, so the policy measures its next decision from this
            // point whether it was delivered or queued.
            sendPolicy.recordSent(location, nowMs)
            maybeEmitServerTripIdMissing()
            updateNotification()
        }
    }

    private fun schedulePeriodicSync() {
        // Removing first keeps two self-reposting chains from running at once.
        mainHandler.removeCallbacks(periodicSyncRunnable)
        mainHandler.postDelayed(periodicSyncRunnable, PERIODIC_SYNC_MS)
    }

    private fun runPeriodicSyncMaintenance() {
        // Registration and sync can each change the stored id, so tripId is reloaded after each.
        TripRegistrationHelper.ensureServerTripRegistered(this)
        tripId = TripStateStore.tripId(this)
        TripSyncManager.syncIfNeeded(this)
        tripId = TripStateStore.tripId(this)
        maybeEmitServerTripIdMissing()
        updateNotification()
    }

    private fun maybeEmitServerTripIdMissing() {
        val id = tripId.takeIf { it > 0L } ?: TripStateStore.tripId(this)
        // Warns only for an active trip that still lacks a server id.
        if (id > 0L || !TripStateStore.isActive(this)) return
        val now = System.currentTimeMillis()
        // For example, a warning at t=0 suppresses further ones until t=300000 ms.
        if (now - lastServerTripIdWarningMs < SERVER_TRIP_ID_WARNING_MS) return
        lastServerTripIdWarningMs = now
        TripActionEvents.emit(
            TripActionEvent.ServerTripIdMissing(TripPendingQueue.get(this).count())
        )
    }

    private fun startLocationUpdates() {
        if (!hasLocationPermission()) return
        // High accuracy, with intervals and minimum distance from LocationTrackingConfig, and the
        // first fix is not delayed to wait for better accuracy.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LocationTrackingConfig.UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(LocationTrackingConfig.FASTEST_INTERVAL_MS)
            .setMinUpdateDistanceMeters(LocationTrackingConfig.MIN_UPDATE_DISTANCE_METERS)
            .setWaitForAccurateLocation(false)
            .build()

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location permission, no updates are requested.
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        }
    }

    private fun removeLocationUpdates() {
        fusedClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Blocks the calling thread for up to 4 seconds; every caller runs on the worker. Any
     * exception, including a timeout, yields null.
     */
    private fun fetchLastKnownLocation(): Location? {
        if (!hasLocationPermission()) return null
        return try {
            Tasks.await(
                fusedClient.lastLocation,
                4,
                TimeUnit.SECONDS,
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun hasLocationPermission(): Boolean =
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun promoteToForeground() {
        val notification = buildNotification()
        // On Q and later, the location foreground service type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification() {
        // No notification updates are posted until tracking has begun.
        if (!tracking) return
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity.
        val pending = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val queue = TripPendingQueue.get(this)
        val pendingCount = queue.count()
        // Any queued events count as offline. For example, online with 3 queued events shows the
        // offline-pending text with 3.
        val offline = !networkMonitor.isOnline() || pendingCount > 0
        val text = when {
            offline && pendingCount > 0 -> getString(
                R.string.trip_notification_text_offline_pending,
                pendingCount,
            )
            offline -> getString(R.string.trip_notification_text_offline)
            else -> getString(R.string.trip_notification_text)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.trip_notification_title))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Low importance with no badge, matching the low-priority ongoing notification built
        // above.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.trip_notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.trip_notification_channel_desc)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Tears down immediately without an end call to the server; used when a trip cannot start or
     * resume. It is called from both the main thread and the worker.
     */
    private fun stopSelfSafely() {
        stopping.set(true)
        mainHandler.removeCallbacks(periodicSyncRunnable)
        removeLocationUpdates()
        sendPolicy.reset()
        TripStateStore.clear(this)
        tracking = false
        tripId = 0L
        localTripKey = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        running = false
        stopSelf()
    }

    companion object {
        const val ACTION_START = "com.bravorix.driver.location.START_TRIP"
        const val ACTION_STOP = "com.bravorix.driver.location.STOP_TRIP"

        /**
         * Event type names stored in pending queue entries, separate from the intent actions
         * above.
         */
        private const val ACTION_START_TRIP = "start_trip"
        private const val ACTION_LOCATION = "location"
        private const val ACTION_END_TRIP = "end_trip"

        private const val PERIODIC_SYNC_MS = 30_000L
        private const val SERVER_TRIP_ID_WARNING_MS = 5 * 60_000L
        private const val STARTUP_BURST_MS = 30_000L
        private const val STARTUP_BURST_INTERVAL_MS = 5_000L

        /**
         * Written from the main thread and the worker and read through isRunning, so it is
         * volatile.
         */
        @Volatile
        private var running = false

        fun isRunning(): Boolean = running

        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "driver_trip_location"
    }
}
