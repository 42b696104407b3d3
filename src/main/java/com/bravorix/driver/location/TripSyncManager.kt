/*
 * Sends queued trip events to the server in batches and applies what the server returns.
 * syncIfNeeded is the cheap entry point and runs sync only when there is work and the device is
 * online. sync registers the active trip first, then sends batches for a bounded number of rounds.
 * syncAllPending repeats sync with pauses for as long as the queue count keeps falling. After each
 * accepted batch, applyBatchResult deletes the processed rows and may store the server trip id for
 * the active trip.
 */
package com.bravorix.driver.location

import android.content.Context
import com.bravorix.driver.NetworkMonitor
import java.util.concurrent.atomic.AtomicBoolean

object TripSyncManager {

    /**
     * Set while a sync body runs, so that compareAndSet lets only one thread send batches at a
     * time.
     */
    private val syncing = AtomicBoolean(false)

    fun hasPendingSync(context: Context): Boolean = TripPendingQueue.get(context).hasPending()

    fun pendingCount(context: Context): Int = TripPendingQueue.get(context).count()

    /**
     * Syncs only when there are queued events or the active trip still needs a server trip id,
     * and the device is online.
     */
    fun syncIfNeeded(context: Context) {
        val app = context.applicationContext
        val hasPending = TripPendingQueue.get(app).hasPending()
        val needsRegistration = TripRegistrationHelper.needsServerTripId(app)
        if (!hasPending && !needsRegistration) return
        if (!NetworkMonitor(app).isOnline()) return
        sync(app)
    }

    fun sync(context: Context): Boolean {
        val app = context.applicationContext
        // A call that finds another sync already running does no work. It only reports whether the
        // queue is already empty.
        if (!syncing.compareAndSet(false, true)) {
            return !TripPendingQueue.get(app).hasPending()
        }
        try {
            if (!NetworkMonitor(app).isOnline()) return false

            // Register the trip on the server before sending queued events.
            TripRegistrationHelper.ensureServerTripRegistered(app)

            val queue = TripPendingQueue.get(app)
            // Example with a batch size of 50 and 120 queued rows: the rounds send 50, then 50,
            // then 20, and the short batch ends the loop early. Rows the server does not list as
            // processed stay queued and are sent again in the next round.
            repeat(LocationTrackingConfig.SYNC_MAX_ROUNDS) {
                if (!queue.hasPending()) return true
                val batch = queue.getAllPending().take(LocationTrackingConfig.SYNC_BATCH_SIZE)
                if (batch.isEmpty()) return true

                val result = DriverApiClient.syncBatch(app, batch)
                // After a failed batch no rows are deleted. Registration is attempted once more
                // and the call reports false.
                if (!result.ok) {
                    TripRegistrationHelper.ensureServerTripRegistered(app)
                    return false
                }

                applyBatchResult(app, result)
                // A batch smaller than the limit means every row present at read time has been
                // sent. The queue is still checked because new events may have been enqueued in
                // the meantime.
                if (batch.size < LocationTrackingConfig.SYNC_BATCH_SIZE) {
                    return !queue.hasPending()
                }
            }
            return !queue.hasPending()
        } finally {
            syncing.set(false)
        }
    }

    /** Sync until the queue is empty, stopping when offline or when no progress is made. */
    fun syncAllPending(context: Context): Boolean {
        val app = context.applicationContext
        // Sleeps the calling thread between rounds, so this method must not run on the main
        // thread.
        repeat(LocationTrackingConfig.SYNC_DRAIN_MAX_ROUNDS) {
            if (!TripPendingQueue.get(app).hasPending()) return true
            if (!NetworkMonitor(app).isOnline()) return false
            val beforeCount = TripPendingQueue.get(app).count()
            sync(app)
            val afterCount = TripPendingQueue.get(app).count()
            if (afterCount == 0) return true
            // Stops when a round removed nothing, for example 10 rows before and 10 after, so
            // repeated failures do not use up all the rounds.
            if (afterCount >= beforeCount) return false
            try {
                Thread.sleep(LocationTrackingConfig.SYNC_RETRY_DELAY_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so that code further up the call stack can still see
                // the interruption.
                Thread.currentThread().interrupt()
                return false
            }
        }
        return !TripPendingQueue.get(app).hasPending()
    }

    private fun applyBatchResult(context: Context, result: DriverApiBatchResult) {
        val queue = TripPendingQueue.get(context)
        if (result.processedClientIds.isNotEmpty()) {
            queue.deleteByIds(result.processedClientIds)
        }
        val activeLocalKey = TripStateStore.localTripKey(context)
        // A mapping is applied when its key matches the active trip's key, or for any key when the
        // active trip has no key. If several mappings apply, the last one iterated wins.
        result.tripMappings.forEach { (localKey, tripId) ->
            if (tripId > 0L && (activeLocalKey == null || activeLocalKey == localKey)) {
                TripStateStore.updateTripId(context, tripId)
                TripStateStore.setOfflinePending(context, false)
            }
        }
        // If no id is set yet and the active trip has no local key, a single mapping in the result
        // is taken as the active trip's id.
        if (activeLocalKey == null && TripStateStore.tripId(context) <= 0L && result.tripMappings.size == 1) {
            val onlyMapping = result.tripMappings.values.first()
            if (onlyMapping > 0L) {
                TripStateStore.updateTripId(context, onlyMapping)
                TripStateStore.setOfflinePending(context, false)
            }
        }
        // Once nothing remains queued, the trip is no longer marked offline pending, even if no
        // trip mapping arrived.
        if (!queue.hasPending()) {
            TripStateStore.setOfflinePending(context, false)
        }
    }
}
