/*
 * Returns one random identifier per app install. It generates and stores the identifier on the
 * first request and reads the stored value on every later call.
 */
package com.bravorix.driver

import android.content.Context
import java.util.UUID

/** Stable per-install UUID, created once and kept in shared preferences. */
object InstallationIdProvider {
    private const val PREFS_NAME = "bravorix_device_prefs"
    private const val KEY_INSTALLATION_ID = "installation_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The new id is returned at once while apply saves it in the background.
        return prefs.getString(KEY_INSTALLATION_ID, null) ?: UUID.randomUUID().toString().also { id ->
            prefs.edit().putString(KEY_INSTALLATION_ID, id).apply()
        }
    }
}
