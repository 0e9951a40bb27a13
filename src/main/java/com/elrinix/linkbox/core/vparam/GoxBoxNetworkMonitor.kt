/*
 * start registers one default-network callback whose changes set defaultNetwork and then call the
 * listener; stop unregisters it and clears the network without calling the listener.
 */
package com.elrinix.linkbox.core.vparam

import android.net.ConnectivityManager
import android.net.Network

import com.elrinix.linkbox.core.GoxBoxVpnEngine

/**
 * Follows the default (underlying) network while the VPN runs and hands each change to the
 * listener the engine sets.
 */
object GoxBoxNetworkMonitor {
    @Volatile
    var defaultNetwork: Network? = null
        private set

    private var listener: ((Network?) -> Unit)? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun setListener(listener: ((Network?) -> Unit)?) {
        this.listener = listener
        // The new listener gets the current network at once instead of waiting for the next
        // change.
        listener?.invoke(defaultNetwork)
    }

    @Synchronized
    fun start() {
        // Repeated start calls keep a single registration.
        if (callback != null) return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(network)
            override fun onLost(network: Network) {
                // Losses of networks that are no longer the default are ignored, so a late loss of
                // the old network cannot clear the new one.
                if (network == defaultNetwork) update(null)
            }
        }
        GoxBoxVpnEngine.connectivity.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    @Synchronized
    fun stop() {
        val networkCallback = callback ?: return
        callback = null
        // runCatching keeps a failed unregister from stopping the reset below.
        runCatching { GoxBoxVpnEngine.connectivity.unregisterNetworkCallback(networkCallback) }
        defaultNetwork = null
    }

    private fun update(network: Network?) {
        defaultNetwork = network
        listener?.invoke(network)
    }
}
