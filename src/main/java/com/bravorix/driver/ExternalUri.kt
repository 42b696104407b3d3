package com.bravorix.driver

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

private val NAVIGATION_SCHEMES = setOf("geo", "google.navigation", "waze")
private val NAVIGATION_HOSTS = setOf("maps.google.com", "maps.app.goo.gl", "waze.com", "www.waze.com", "ul.waze.com")

/**
 * Hands a link to another app and returns true, so the WebView does not load it. Only the panel's
 * own web pages return false and stay in the WebView. Navigation links go through a chooser, so
 * the driver picks the navigation app.
 */
fun Context.openExternalUri(uri: Uri): Boolean {
    val scheme = uri.scheme?.lowercase() ?: return false
    val host = uri.host?.lowercase()
    val isWeb = scheme == "http" || scheme == "https"
    val isNavigation = scheme in NAVIGATION_SCHEMES || (isWeb && host in NAVIGATION_HOSTS)
    if (isWeb && !isNavigation && host == Uri.parse(AppConfig.PANEL_BASE_URL).host) return false

    val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (isNavigation) {
        // A chooser always opens, so the check for an app that can navigate comes first.
        if (packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            Toast.makeText(this, R.string.navigation_app_not_found, Toast.LENGTH_LONG).show()
        } else {
            startActivity(
                Intent.createChooser(intent, getString(R.string.navigation_chooser_title))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        return true
    }
    // Phone, mail and other links with no app to take them are dropped quietly.
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
    return true
}
