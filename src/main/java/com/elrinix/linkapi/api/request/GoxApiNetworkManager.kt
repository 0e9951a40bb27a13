/*
 * Tracks the device's default network through a ConnectivityManager callback, reduces each system
 * event to a NetworkState snapshot and acts only when that snapshot differs from the cached one.
 * Each change is reported to SSLogApi with a reason and transport name, with an identical report
 * inside one second dropped. It is then posted to the single registered NetworkStateCallback on
 * the main thread. start installs a callback that schedules a repository flush once the network is
 * validated, or polls for validation for up to eight seconds. The snapshot cache and the monitor
 * flag are shared by the system callbacks, the polling coroutine and callers of
 * getCurrentNetworkState.
 */
package com.elrinix.linkapi.api.request

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.data.NetworkState
import com.elrinix.linkapi.api.data.NetworkTransport
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.common.NetworkChangeReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Network state tracking and validation.
class GoxApiNetworkManager private constructor() {
    /**
     * System network callbacks are delivered on this main-looper handler, so updateNetworkState
     * normally runs on the main thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var connectivity: ConnectivityManager? = null
    private var networkStateCallback: GoxApiConfig.NetworkStateCallback? = null
    /**
     * Kept so that a validated or lost network can cancel the polling job, and so that only one
     * poller runs at a time.
     */
    private var flushWatchJob: kotlinx.coroutines.Job? = null

    /**
     * Stays null until the first snapshot is computed; trackNetworkEnvironmentChanged uses that
     * null to skip reporting the initial seed.
     */
    @Volatile
    private var lastNetworkState: NetworkState? = null

    @Volatile
    private var networkMonitorStarted = false

    /**
     * Together with the timestamp below, this lets an identical change report inside one second be
     * dropped.
     */
    @Volatile
    private var lastTrackedNetworkChangeSignature: String = ""

    @Volatile
    private var lastTrackedNetworkChangeAtMs: Long = 0L

    private fun disconnectedState(): NetworkState = NetworkState(
        connected = false,
        transport = NetworkTransport.NONE,
        hasInternetCapability = false,
        validated = false,
        metered = false
    )

    // Lazily resolves the ConnectivityManager; lookup failures are only logged.
    private fun provideConnectivity(): ConnectivityManager {
        runCatching {
            if (connectivity == null) {
                connectivity = ContextCompat.getSystemService(GoxApiCoreApp.instance, ConnectivityManager::class.java)
            }
        }.onFailure { throwable ->
            throwable.printStackTrace()
        }
        return connectivity!!
    }

    /**
     * It is registered as the default network callback, so every event concerns the system's
     * current default network.
     */
    private val globalNetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateNetworkState(network)
        }

        // The lost network is gone, so state is recomputed from whatever is active now; a null
        // network yields the disconnected snapshot.
        override fun onLost(network: Network) {
            updateNetworkState(safeActiveNetwork())
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            // A capability change, such as validation completing, produces a new snapshot; that is
            // what lets the poller in start see validated become true.
            updateNetworkState(network)
        }
    }

    fun start(application: Application) {
        runCatching {
            provideConnectivity()
            ensureGlobalNetworkMonitorStarted()

            // setNetworkStateCallback invokes this callback once immediately with the current
            // snapshot, so a flush or poller can start right away.
            setNetworkStateCallback(object : GoxApiConfig.NetworkStateCallback {
                override fun onNetworkStateChanged(state: NetworkState) {
                    if (state.connected && state.hasInternetCapability) {
                        if (state.validated) {
                            // Network is usable: stop watching and schedule a flush
                            flushWatchJob?.cancel()
                            flushWatchJob = null
                            GoxApiRepository.scheduleFlush(1000)
                        } else {
                            // Watch up to ~8 seconds, retry every 1 second
                            // Avoid spawning multiple concurrent watchers
                            if (flushWatchJob?.isActive == true) return
                            // Example: connected with internet but unvalidated at time 0, the job
                            // samples at 1 s, 2 s and so on; if validation appears at 3 s it
                            // schedules a flush and stops, otherwise it ends after eight samples
                            // with no flush.
                            flushWatchJob = GlobalScope.launch(Dispatchers.IO) {
                                var ticks = 0
                                while (ticks < 8) {
                                    if (!isActive) break
                                    delay(1000)
                                    // This reads the cached snapshot, which the system callback
                                    // refreshes, rather than querying the system.
                                    val sample = getCurrentNetworkState()
                                    if (sample.connected && sample.hasInternetCapability && sample.validated) {
                                        GoxApiRepository.scheduleFlush(1000)
                                        break
                                    }
                                    ticks++
                                }
                            }
                        }
                    } else {
                        // Lost network: stop any watcher
                        flushWatchJob?.cancel()
                        flushWatchJob = null
                    }
                }
            })
        }.onFailure { it.printStackTrace() }
    }

    private fun ensureGlobalNetworkMonitorStarted() {
        // Fast path: avoid lock on steady state
        if (networkMonitorStarted) return

        // The volatile flag plus the recheck under the lock make concurrent first callers register
        // the callback only once.
        synchronized(this) {
            if (networkMonitorStarted) return

            networkMonitorStarted = true
            runCatching {
                provideConnectivity().registerDefaultNetworkCallback(globalNetworkCallback, mainHandler)
            }.onFailure {
                // Resetting the flag lets a later call try the registration again; the seed below
                // still runs either way.
                networkMonitorStarted = false
            }

            // Seed the latest state once
            updateNetworkState(safeActiveNetwork())
        }
    }

    /**
     * A null network or a throwing capability lookup gives the disconnected snapshot, while null
     * capabilities give connected with OTHER transport, no internet and not validated.
     */
    private fun computeNetworkState(network: Network?): NetworkState {
        if (network == null) return disconnectedState()

        val manager = provideConnectivity()
        val capabilities = runCatching { manager.getNetworkCapabilities(network) }
            .getOrElse { throwable ->
                throwable.printStackTrace()
                return disconnectedState()
            } ?: return NetworkState(
            connected = true,
            transport = NetworkTransport.OTHER,
            hasInternetCapability = false,
            validated = false,
            metered = safeIsActiveNetworkMetered()
        )

        // The first match wins, so a network reporting both Wi-Fi and VPN transports is classed as
        // WIFI.
        val transport = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransport.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransport.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkTransport.ETHERNET
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkTransport.VPN
            else -> NetworkTransport.OTHER
        }

        // metered comes from isActiveNetworkMetered, that is, from the active network rather than
        // from the network passed in.
        return NetworkState(
            connected = true,
            transport = transport,
            hasInternetCapability = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            metered = safeIsActiveNetworkMetered()
        )
    }

    private fun safeActiveNetwork(): Network? =
        runCatching { provideConnectivity().activeNetwork }
            .getOrElse { throwable ->
                throwable.printStackTrace()
                null
            }

    private fun safeIsActiveNetworkMetered(): Boolean =
        runCatching { provideConnectivity().isActiveNetworkMetered }
            .getOrElse { throwable ->
                throwable.printStackTrace()
                false
            }

    /**
     * Snapshots are compared with equals, and only a differing one is cached, reported and passed
     * to the callback.
     */
    private fun updateNetworkState(network: Network?) {
        val newState = computeNetworkState(network)
        val oldState = lastNetworkState

        if (oldState != newState) {
            lastNetworkState = newState
            trackNetworkEnvironmentChanged(oldState, newState)

            networkStateCallback?.let { callback ->
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        callback.onNetworkStateChanged(newState)
                    } catch (e: Exception) {
                        // Callback failures are ignored
                    }
                }
            }
        }
    }

    /**
     * On the first call this computes and caches a snapshot without reporting it or notifying the
     * callback.
     */
    fun getCurrentNetworkState(): NetworkState {
        return lastNetworkState ?: computeNetworkState(safeActiveNetwork()).also {
            lastNetworkState = it
        }
    }

    private fun trackNetworkEnvironmentChanged(oldState: NetworkState?, newState: NetworkState) {
        if (oldState == null) return

        // The order decides ties: Wi-Fi to cellular while both are connected gives
        // WIFI_TO_CELLULAR, disconnected to connected gives RECOVERED on any transport, and the
        // same transport with only validated flipped gives OTHER.
        val reason = when {
            !newState.connected -> NetworkChangeReason.LOST
            !oldState.connected && newState.connected -> NetworkChangeReason.RECOVERED
            oldState.transport == NetworkTransport.WIFI && newState.transport == NetworkTransport.CELLULAR -> NetworkChangeReason.WIFI_TO_CELLULAR
            oldState.transport == NetworkTransport.CELLULAR && newState.transport == NetworkTransport.WIFI -> NetworkChangeReason.CELLULAR_TO_WIFI
            oldState.transport == newState.transport &&
                oldState.validated == newState.validated &&
                oldState.hasInternetCapability == newState.hasInternetCapability &&
                oldState.metered == newState.metered -> NetworkChangeReason.UNKNOWN
            else -> NetworkChangeReason.OTHER
        }

        // A disconnected snapshot is always named "none", whatever its transport field holds.
        val transportName = if (!newState.connected) {
            "none"
        } else {
            when (newState.transport) {
                NetworkTransport.WIFI -> "wifi"
                NetworkTransport.CELLULAR -> "cellular"
                NetworkTransport.ETHERNET -> "ethernet"
                NetworkTransport.VPN -> "vpn"
                NetworkTransport.NONE -> "none"
                NetworkTransport.OTHER -> "unknown"
            }
        }

        val currentSession = SSLogApi.vpn.currentSession
        // Missing session ids become empty strings, so the signature always has four "|"-separated
        // parts.
        val signature = listOf(
            reason.value,
            transportName,
            currentSession?.vpnSessionId.orEmpty(),
            currentSession?.connectionId.orEmpty()
        ).joinToString("|")
        val now = System.currentTimeMillis()
        // Example: the same signature at t and at t+400 ms drops the second report, while at
        // t+1200 ms it is sent again.
        if (signature == lastTrackedNetworkChangeSignature &&
            now - lastTrackedNetworkChangeAtMs < 1_000L
        ) {
            return
        }
        lastTrackedNetworkChangeSignature = signature
        lastTrackedNetworkChangeAtMs = now

        SSLogApi.basic.trackNetworkEnvironmentChanged(
            reason,
            transportName,
            currentSession?.vpnSessionId,
            currentSession?.connectionId,
            GoxApiRemoteConfig.getInstance().currentConfig.version.toString()
        )
    }

    /**
     * Setting a callback replaces the previous one and starts the monitor. The first invocation
     * runs synchronously on the caller's thread, whereas later changes are posted to Main.
     */
    fun setNetworkStateCallback(callback: GoxApiConfig.NetworkStateCallback?) {
        networkStateCallback = callback
        ensureGlobalNetworkMonitorStarted()

        callback?.let {
            it.onNetworkStateChanged(getCurrentNetworkState())
        }
    }

    companion object {
        const val TAG = "GoxApiNetworkManager"

        @JvmStatic
        val instance: GoxApiNetworkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoxApiNetworkManager()
        }
    }
}
