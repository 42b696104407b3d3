/*
 * Builds the URLs the driver app opens (admin panel, logout and trip status) and chooses the API
 * gate address. Each URL builder starts from a base URL and adds driver=true, app=true and the
 * installation id under appID, then appends extra parameters. The panel and logout URLs also carry
 * the device details from DeviceInfoProvider.
 */
package com.bravorix.driver

import android.content.Context
import android.net.Uri

object AppConfig {

    const val SITE_BASE_URL = "https://fleet.example/"
    const val PANEL_BASE_URL = "https://fleet.example/admin/"

    /**
     * Android API gate.
     */
    const val ANDROID_API_URL = "https://api.fleet.example/app_gate_android.php"

    const val USER_AGENT_SUFFIX = " FleetDriverApp/1.0"

    const val QUERY_APP_ID = "appID"

    /**
     * Produces the admin base URL with the query ?driver=true&app=true&appID=<id>, followed by
     * each device parameter in map order, for example &brand=...&sdk=33.
     */
    fun panelUrl(context: Context): String {
        val installationId = InstallationIdProvider.get(context)
        val info = DeviceInfoProvider.queryParams(context)

        val builder = Uri.parse(PANEL_BASE_URL).buildUpon()
            .appendQueryParameter("driver", "true")
            .appendQueryParameter("app", "true")
            .appendQueryParameter(QUERY_APP_ID, installationId)

        // Blank values are skipped, so an empty Build field never adds an empty parameter to the
        // URL.
        info.forEach { (key, value) ->
            if (value.isNotBlank()) builder.appendQueryParameter(key, value)
        }

        return builder.build().toString()
    }

    /**
     * Carries the same parameters as panelUrl, but on the site's login path, with logout=true
     * placed before the driver and app flags.
     */
    fun logoutUrl(context: Context): String {
        val installationId = InstallationIdProvider.get(context)
        val info = DeviceInfoProvider.queryParams(context)

        val builder = Uri.parse(SITE_BASE_URL).buildUpon()
            .appendPath("login")
            .appendQueryParameter("logout", "true")
            .appendQueryParameter("driver", "true")
            .appendQueryParameter("app", "true")
            .appendQueryParameter(QUERY_APP_ID, installationId)

        info.forEach { (key, value) ->
            if (value.isNotBlank()) builder.appendQueryParameter(key, value)
        }

        return builder.build().toString()
    }

    /** The system property driver.api.url, when set, points the app at another API gate. */
    fun driverApiUrl(): String = System.getProperty("driver.api.url")?.ifBlank { null } ?: ANDROID_API_URL

    /**
     * The type is passed through unchecked. tripID and eventTime are added only when positive, so
     * a zero or negative value leaves that parameter out.
     */
    fun driverTripStatusUrl(context: Context, type: String, tripId: Long, eventTimeMs: Long): String {
        val installationId = InstallationIdProvider.get(context)

        val builder = Uri.parse(PANEL_BASE_URL)
            .buildUpon()
            .appendPath("driver_trip_status.php")
            .appendQueryParameter("type", type)
            .appendQueryParameter("driver", "true")
            .appendQueryParameter("app", "true")
            .appendQueryParameter(QUERY_APP_ID, installationId)

        if (tripId > 0L) builder.appendQueryParameter("tripID", tripId.toString())
        if (eventTimeMs > 0L) builder.appendQueryParameter("eventTime", eventTimeMs.toString())

        return builder.build().toString()
    }
}
