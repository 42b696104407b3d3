/*
 * Sends driver trip events as JSON POSTs to the AppConfig URL and turns the replies into result
 * objects. Every request starts from basePayload with the action name and installation id. Single
 * events go through post and parseResponse, while syncBatch sends queued events together and
 * parseBatchResponse collects acknowledged ids and trip mappings. Each call opens its own
 * connection, runs synchronously and disconnects in finally. Failures become codes such as
 * network_error, invalid_response or http_<status>, which isRetriable sorts.
 */
package com.bravorix.driver.location

import android.content.Context
import android.location.Location
import com.bravorix.driver.AppConfig
import com.bravorix.driver.InstallationIdProvider
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object DriverApiClient {
    /**
     * No tripID is sent when starting; the optional localTripKey is the only trip reference in
     * this payload.
     */
    fun startTrip(context: Context, location: Location?, eventTimeMs: Long, localTripKey: String? = null): DriverApiResult {
        val payload = basePayload(context, "start_trip").apply {
            put("eventTime", eventTimeMs)
            if (localTripKey != null) put("localTripKey", localTripKey)
            appendLocation(this, location, eventTimeMs)
        }
        return post(payload)
    }

    fun endTrip(context: Context, tripId: Long, location: Location?, eventTimeMs: Long, localTripKey: String?): DriverApiResult {
        val payload = basePayload(context, "end_trip").apply {
            put("eventTime", eventTimeMs)
            // Ids of 0 or below count as unknown and are left out, so only localTripKey, if given,
            // identifies the trip.
            if (tripId > 0) put("tripID", tripId)
            if (localTripKey != null) put("localTripKey", localTripKey)
            appendLocation(this, location, eventTimeMs)
        }
        return post(payload)
    }

    fun sendLocation(context: Context, tripId: Long, location: Location, eventTimeMs: Long, localTripKey: String?): DriverApiResult {
        val payload = basePayload(context, "location").apply {
            put("eventTime", eventTimeMs)
            if (tripId > 0) put("tripID", tripId)
            if (localTripKey != null) put("localTripKey", localTripKey)
            appendLocation(this, location, eventTimeMs)
            // Speed, in metres per second as Location reports it, is sent only with location
            // events and only when the fix has one.
            if (location.hasSpeed()) put("speed", location.speed.toDouble())
        }
        return post(payload)
    }

    /**
     * Each queued event becomes one element of the events array, with its id sent as clientId so
     * the reply can name accepted events; null fields and non-positive server trip ids are
     * omitted.
     */
    fun syncBatch(context: Context, events: List<QueuedTripEvent>): DriverApiBatchResult {
        val payload = basePayload(context, "sync_batch")
        val eventsJson = JSONArray()
        for (event in events) {
            val eventJson = JSONObject()
                .put("clientId", event.id)
                .put("localTripKey", event.localTripKey)
                .put("action", event.action)
                .put("eventTime", event.eventTimeMs)
            if (event.serverTripId > 0) eventJson.put("tripID", event.serverTripId)
            event.lat?.let { eventJson.put("lat", it) }
            event.lng?.let { eventJson.put("lng", it) }
            event.accuracy?.let { eventJson.put("accuracy", it) }
            event.speed?.let { eventJson.put("speed", it) }
            eventsJson.put(eventJson)
        }
        payload.put("events", eventsJson)
        val connection = openConnection()
        return try {
            writePayload(connection, payload)
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, so a server JSON error body can still be
            // parsed. With no body, errorStream is null and the reply counts as http_<status>.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            parseBatchResponse(body, status)
        } catch (_: Exception) {
            DriverApiBatchResult(ok = false, error = "network_error")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Null errors, transport failures, unparseable 2xx replies, any 5xx and http_0 retry; anything
     * else, such as http_404 or a server error string, is final. Example: http_503 matches the
     * http_5 prefix.
     */
    fun isRetriable(error: String?): Boolean = when {
        error.isNullOrBlank() -> true
        error == "network_error" -> true
        error == "invalid_response" -> true
        error.startsWith("http_5") -> true
        error == "http_0" -> true
        else -> false
    }

    private fun basePayload(context: Context, action: String): JSONObject = JSONObject()
        .put("action", action)
        .put("appID", InstallationIdProvider.get(context))

    private fun appendLocation(payload: JSONObject, location: Location?, eventTimeMs: Long) {
        // timestamp always equals eventTime and is written even when the location is null.
        payload.put("timestamp", eventTimeMs)
        if (location != null) {
            payload.put("lat", location.latitude)
            payload.put("lng", location.longitude)
            if (location.hasAccuracy()) payload.put("accuracy", location.accuracy.toDouble())
        }
    }

    private fun post(payload: JSONObject): DriverApiResult {
        val connection = openConnection()
        return try {
            writePayload(connection, payload)
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // An empty body makes JSONObject throw in parseResponse, so an empty 2xx reply becomes
            // invalid_response.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            parseResponse(body, status)
        } catch (_: Exception) {
            DriverApiResult(ok = false, error = "network_error")
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(): HttpURLConnection = (URL(AppConfig.driverApiUrl()).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        // A connect or read timeout throws and is reported by the callers as network_error.
        connectTimeout = 15_000
        readTimeout = 30_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("User-Agent", "BravoRixDriverApp")
    }

    private fun writePayload(connection: HttpURLConnection, payload: JSONObject) {
        // use closes the writer, flushing the body before responseCode is read.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(payload.toString())
        }
    }

    /**
     * ok true wins even when an error field is present; otherwise a server error string beats the
     * HTTP status. Example: status 500 with {"error":"x"} gives x, with {} it gives http_500. A
     * 2xx reply with ok false and no error gives a null error.
     */
    private fun parseResponse(body: String, status: Int): DriverApiResult {
        return try {
            val json = JSONObject(body)
            val ok = json.optBoolean("ok", false)
            val tripId = json.optLong("tripID", 0)
            val error = json.optString("error", "").ifBlank { null }
            when {
                ok -> DriverApiResult(true, tripId, error)
                error != null -> DriverApiResult(false, tripId, error)
                status !in 200..299 -> DriverApiResult(false, error = "http_$status")
                else -> DriverApiResult(false, tripId, error)
            }
        } catch (_: Exception) {
            DriverApiResult(false, error = if (status in 200..299) "invalid_response" else "http_$status")
        }
    }

    /**
     * Same precedence as parseResponse; a non-2xx reply without an error string drops any parsed
     * ids and mappings.
     */
    private fun parseBatchResponse(body: String, status: Int): DriverApiBatchResult {
        return try {
            val json = JSONObject(body)
            val ok = json.optBoolean("ok", false)
            val error = json.optString("error", "").ifBlank { null }
            val processed = mutableListOf<Long>()
            json.optJSONArray("processedClientIds")?.let { array ->
                for (index in 0 until array.length()) {
                    // A non-numeric element throws, sending the whole reply to the catch and
                    // discarding ids already collected.
                    processed.add(array.getLong(index))
                }
            }
            val mappings = mutableMapOf<String, Long>()
            json.optJSONObject("tripMappings")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A non-numeric mapping value also fails the whole parse.
                    mappings[key] = obj.getLong(key)
                }
            }
            when {
                ok -> DriverApiBatchResult(true, processed, mappings, error)
                error != null -> DriverApiBatchResult(false, processed, mappings, error)
                status !in 200..299 -> DriverApiBatchResult(false, error = "http_$status")
                else -> DriverApiBatchResult(false, processed, mappings, error)
            }
        } catch (_: Exception) {
            DriverApiBatchResult(false, error = if (status in 200..299) "invalid_response" else "http_$status")
        }
    }
}
