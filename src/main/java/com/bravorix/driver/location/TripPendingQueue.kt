/*
 * Keeps trip events in a local SQLite table so they survive restarts and periods without network
 * until they are sent. Callers get the one shared instance through get, append rows with enqueue,
 * read them back oldest first with getAllPending, and remove the rows the server accepted with
 * deleteByIds. count and hasPending report how many rows remain. Each row holds the local trip
 * key, the server trip id the caller passed, an action name, the event time, the time it was
 * queued and optional location fields.
 */
package com.bravorix.driver.location

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location

/**
 * The constructor is private so every caller shares the instance built by get. Only the
 * application context is handed to the helper, so it keeps no reference to a shorter-lived
 * context.
 */
class TripPendingQueue private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT keeps ids strictly increasing and never reuses them, so ordering by id
        // gives insertion order and a deleted id cannot reappear on a new row. The location
        // columns are nullable, so a missing value is stored as NULL.
        db.execSQL(
            """
            CREATE TABLE $TABLE_NAME (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                local_trip_key TEXT NOT NULL,
                server_trip_id INTEGER NOT NULL DEFAULT 0,
                action TEXT NOT NULL,
                event_time_ms INTEGER NOT NULL,
                queued_at_ms INTEGER NOT NULL,
                lat REAL,
                lng REAL,
                accuracy REAL,
                speed REAL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_pending_event_time ON $TABLE_NAME (id ASC)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any schema version change throws away every queued event instead of migrating it, then
        // recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun enqueue(
        localTripKey: String,
        serverTripId: Long,
        action: String,
        eventTimeMs: Long,
        location: Location? = null,
        speed: Double? = null,
    ): Long {
        val db = writableDatabase
        val values =
            ContentValues().apply {
                put("local_trip_key", localTripKey)
                put("server_trip_id", serverTripId)
                put("action", action)
                put("event_time_ms", eventTimeMs)
                // queued_at_ms records when the row was written, which is separate from
                // eventTimeMs, the moment the event itself happened.
                put("queued_at_ms", System.currentTimeMillis())
                // Without a location, lat, lng and accuracy stay NULL. Accuracy is also left NULL
                // when the fix reports none, so readers can tell a missing accuracy from a zero
                // one.
                location?.let {
                    put("lat", it.latitude)
                    put("lng", it.longitude)
                    if (it.hasAccuracy()) put("accuracy", it.accuracy.toDouble())
                }
                speed?.let { put("speed", it) }
            }
        // Returns the new row id, which comes back as QueuedTripEvent.id and is later matched
        // against the server's processed ids in deleteByIds. SQLiteDatabase.insert returns -1 if
        // the insert fails.
        return db.insert(TABLE_NAME, null, values)
    }

    /**
     * Loads every queued row into memory at once, oldest first. sync then keeps only the first
     * batch of the list.
     */
    fun getAllPending(): List<QueuedTripEvent> {
        val cursor =
            readableDatabase.query(
                TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                "id ASC",
            )
        cursor.use {
            val items = mutableListOf<QueuedTripEvent>()
            while (it.moveToNext()) {
                // Each nullable column is checked with isNull first, because reading a NULL column
                // with getDouble does not give null. This keeps "no value" distinct from a real
                // 0.0 coordinate or speed.
                items.add(
                    QueuedTripEvent(
                        id = it.getLong(it.getColumnIndexOrThrow("id")),
                        localTripKey = it.getString(it.getColumnIndexOrThrow("local_trip_key")),
                        serverTripId = it.getLong(it.getColumnIndexOrThrow("server_trip_id")),
                        action = it.getString(it.getColumnIndexOrThrow("action")),
                        eventTimeMs = it.getLong(it.getColumnIndexOrThrow("event_time_ms")),
                        queuedAtMs = it.getLong(it.getColumnIndexOrThrow("queued_at_ms")),
                        lat =
                            if (it.isNull(it.getColumnIndexOrThrow("lat"))) {
                                null
                            } else {
                                it.getDouble(it.getColumnIndexOrThrow("lat"))
                            },
                        lng =
                            if (it.isNull(it.getColumnIndexOrThrow("lng"))) {
                                null
                            } else {
                                it.getDouble(it.getColumnIndexOrThrow("lng"))
                            },
                        accuracy =
                            if (it.isNull(it.getColumnIndexOrThrow("accuracy"))) {
                                null
                            } else {
                                it.getDouble(it.getColumnIndexOrThrow("accuracy"))
                            },
                        speed =
                            if (it.isNull(it.getColumnIndexOrThrow("speed"))) {
                                null
                            } else {
                                it.getDouble(it.getColumnIndexOrThrow("speed"))
                            },
                    )
                )
            }
            return items
        }
    }

    fun deleteByIds(ids: Collection<Long>) {
        // An empty collection returns early because it would produce the invalid clause id IN ().
        if (ids.isEmpty()) return
        val db = writableDatabase
        // Builds one ? per id and binds the ids as strings. For example, ids 4, 7 and 9 give id IN
        // (?,?,?) with the arguments "4", "7" and "9".
        val placeholders = ids.joinToString(",") { "?" }
        db.delete(
            TABLE_NAME,
            "id IN ($placeholders)",
            ids.map { it.toString() }.toTypedArray(),
        )
    }

    fun count(): Int {
        val cursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null)
        cursor.use {
            // COUNT(*) yields exactly one row, so the 0 branch only covers a cursor that has no
            // first row.
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun hasPending(): Boolean = count() > 0

    companion object {
        private const val DB_NAME = "driver_trip_pending.db"
        private const val DB_VERSION = 1
        private const val TABLE_NAME = "pending_trip_events"

        /**
         * The volatile field and the second null check inside synchronized together ensure that
         * concurrent first calls create only one instance. Later calls return the instance without
         * taking the lock.
         */
        @Volatile
        private var instance: TripPendingQueue? = null

        fun get(context: Context): TripPendingQueue =
            instance ?: synchronized(this) {
                instance ?: TripPendingQueue(context).also { instance = it }
            }
    }
}
