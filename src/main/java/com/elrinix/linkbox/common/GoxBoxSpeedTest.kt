/*
 * Measures TCP connect latency in milliseconds to a proxy server, where an optional share URI can
 * override the host and port. fetchDelay moves to the IO dispatcher, probe limits concurrent
 * probes to five and runs the blocking probeNow on a daemon thread pool with an overall deadline.
 * probeNow resolves the host, tries IPv4 addresses first within one shared connect budget, and
 * keeps each socket off the VPN tunnel while the VPN is connected or connecting. Every failure or
 * timeout returns DELAY_TIME_OUT, and all callers share one lazily created instance.
 */
package com.elrinix.linkbox.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.elrinix.linkbox.core.GoxBoxConfigGenerator
import com.elrinix.linkbox.core.GoxBoxVpnEngine
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.elrinix.linkbox.core.services.GoxBoxService

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class GoxBoxSpeedTest private constructor() {

    /**
     * Probes beyond the fifth suspend in acquire instead of occupying threads.
     */
    private val semaphore = Semaphore(5)

    /**
     * The pool grows as needed, and daemon threads do not keep the JVM alive.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "gox-delay-probe").apply { isDaemon = true }
    }

    suspend fun fetchDelay(
        host: String,
        port: Int,
        uri: String? = null
    ): Long = withContext(Dispatchers.IO) {
        // A blank or unparsable URI is ignored, with parse exceptions swallowed; the parsed server
        // is used only if non-blank and its port only if positive, so a URI with port 0 falls back
        // to the port argument.
        val parsed = uri?.takeIf { it.isNotBlank() }?.let {
            runCatching { GoxBoxConfigGenerator.parseUriAsProxyNode(it) }.getOrNull()
        }
        val resolvedHost = parsed?.server?.takeIf { it.isNotBlank() } ?: host
        val resolvedPort = parsed?.port?.takeIf { it > 0 } ?: port
        probe(resolvedHost, resolvedPort)
    }

    private suspend fun probe(host: String, port: Int): Long {
        // Released in the outer finally, so a timeout or exception never leaks a permit.
        semaphore.acquire()
        try {
            val future = executor.submit(Callable { probeNow(host, port) })
            return try {
                // Allows 500 ms beyond the 3000 ms connect budget; a timeout, execution failure or
                // interruption all become DELAY_TIME_OUT.
                future.get(OVERALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                DELAY_TIME_OUT
            } finally {
                // Interrupts the worker if it is still running; it has no effect once the task has
                // finished.
                future.cancel(true)
            }
        } finally {
            semaphore.release()
        }
    }

    private fun probeNow(host: String, port: Int): Long {
        // Taken before DNS lookup, so resolution time and failed attempts count toward both the
        // budget and the reported delay.
        val start = System.currentTimeMillis()
        val vpn = GoxBoxService.current
        val underlying = underlyingNetwork()
        // With no underlying network this is the system resolver; an empty result falls back to
        // the system resolver.
        val resolvedAll = resolveAll(host, underlying)
            .ifEmpty { resolveAll(host, null) }
        if (resolvedAll.isEmpty()) return DELAY_TIME_OUT
        // Moves IPv4 addresses to the front while keeping the order within each family.
        val v4First = (resolvedAll.filterIsInstance<Inet4Address>() +
                resolvedAll.filterNot { it is Inet4Address })

        for (addr in v4First) {
            // Example: 200 ms of resolution plus a failed address taking 2500 ms leaves the next
            // address 300 ms. Stopping at zero matters because Socket.connect treats a timeout of
            // 0 as infinite.
            val remaining = (CONNECT_TIMEOUT_MS - (System.currentTimeMillis() - start))
                .toInt().coerceAtLeast(0)
            if (remaining <= 0) return DELAY_TIME_OUT
            val sock = Socket()
            try {
                // Must run before connect so that the route is chosen off the tunnel.
                bypassVpn(sock, vpn, underlying)
                sock.connect(InetSocketAddress(addr, port), remaining)
                // A connect within the first millisecond (a nearby server) still counts as reachable.
                return (System.currentTimeMillis() - start).coerceAtLeast(1)
            } catch (_: Exception) {
                continue
            } finally {
                // Runs on success as well, since only the connect time is measured.
                runCatching { sock.close() }
            }
        }
        return DELAY_TIME_OUT
    }

    // Keeps the probe socket off the VPN tunnel: protect() through the service,
    // otherwise bind it to the underlying network when one is known.
    private fun bypassVpn(sock: Socket, vpn: GoxBoxService?, underlying: Network?) {
        // With no service, this is false; a bind failure is ignored and the connect uses default
        // routing.
        val protected = vpn?.protect(sock) == true
        if (!protected && underlying != null) runCatching { underlying.bindSocket(sock) }
    }

    private fun resolveAll(host: String, network: Network?): List<InetAddress> =
        runCatching {
            // Resolving through the given network uses that network's DNS rather than the
            // tunnel's.
            val arr = if (network != null) network.getAllByName(host) else InetAddress.getAllByName(host)
            arr?.toList().orEmpty()
        }.getOrDefault(emptyList())

    // While the VPN is up, picks a non-VPN Wi-Fi/cellular/ethernet network,
    // preferring a validated one.
    private fun underlyingNetwork(): Network? {
        // Outside a connected or connecting VPN, probes use default routing.
        if (!vpnIsActive()) return null
        val app = runCatching { GoxBoxVpnEngine.application }.getOrNull() ?: return null
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        val candidates = cm.allNetworks.filter { isPublicInternet(cm, it) }
        return candidates.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        } ?: candidates.firstOrNull()
    }

    private fun isPublicInternet(cm: ConnectivityManager, net: Network): Boolean {
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Rejects VPN transports and networks lacking NOT_VPN or INTERNET, then accepts only
        // Wi-Fi, cellular or ethernet.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun vpnIsActive(): Boolean =
        when (runCatching { GoxBoxVpnSdk.getCurrentConnectionStatus() }.getOrNull()) {
            GoxBoxVpnSdk.ConnectionState.CONNECTED,
            GoxBoxVpnSdk.ConnectionState.CONNECTING -> true
            else -> false
        }

    companion object {
        /**
         * Public so callers can tell an unreachable server from a measured delay.
         */
        const val DELAY_TIME_OUT = 6000L

        // Connect budget shared by all resolved addresses of one host.
        private const val CONNECT_TIMEOUT_MS = 3000
        // How long to wait for the probe result.
        private const val OVERALL_TIMEOUT_MS = 3500L

        @JvmStatic
        val instance: GoxBoxSpeedTest by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoxBoxSpeedTest()
        }
    }
}
