/*
 * Exposes methods that page JavaScript can call to report the driver's login and account status.
 * Each call posts its callbacks to the main thread rather than running them directly.
 */
package com.bravorix.driver

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class BravoRixAppBridge(
    private val onLoginStateChanged: (Boolean) -> Unit,
    private val onAccountStateChanged: (DriverAccountState) -> Unit
) {
    /**
     * JavaScript interface methods are called on a WebView background thread, so callbacks are
     * posted to the main looper before touching UI state.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun setDriverLoggedIn(loggedIn: Boolean) {
        mainHandler.post { onLoginStateChanged(loggedIn) }
    }

    @JavascriptInterface
    fun setDriverAccountInactive(cell: String?) {
        mainHandler.post {
            // An inactive account also counts as logged out; a blank cell is turned into null,
            // e.g. "  " trims to "" and becomes null.
            onLoginStateChanged(false)
            onAccountStateChanged(
                DriverAccountState(
                    isActive = false,
                    cell = cell?.trim()?.takeIf { it.isNotEmpty() }
                )
            )
        }
    }

    @JavascriptInterface
    fun setDriverAccountActive() {
        mainHandler.post {
            onAccountStateChanged(DriverAccountState(isActive = true))
        }
    }
}
