package com.bravorix.driver

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Online means the default network reports internet capability. Listeners hear the state again
 * whenever the default network comes or goes.
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    fun isOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Returns the function that unregisters the listener. */
    fun registerListener(listener: (Boolean) -> Unit): () -> Unit {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = listener(true)

            override fun onLost(network: Network) = listener(isOnline())
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        return { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
