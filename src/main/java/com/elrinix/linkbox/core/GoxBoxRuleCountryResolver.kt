/*
 * Finds a two-letter country code for the active non-VPN network by querying public IP-info
 * endpoints over that network directly, and caches the answer per network for 30 minutes. resolve
 * first checks the cache, then joins or starts a background lookup through start and waits up to a
 * timeout; prewarm starts a lookup without waiting. The lock guards cached and inFlight, and the
 * lookup task writes cached under the same lock. Any VPN being up makes physicalNetwork return
 * null, so no lookup runs and no answer is returned.
 */
package com.elrinix.linkbox.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object GoxBoxRuleCountryResolver {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private const val TTL_MS = 30 * 60 * 1000L

    private data class Snapshot(
        val network: Network,
        val code: String,
        val time: Long,
    )

    /**
     * Daemon threads do not keep the process alive.
     */
    private val executor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "vpn-country-lookup").apply { isDaemon = true }
    }
    private val lock = Any()
    private var cached: Snapshot? = null
    /**
     * Set on every submission and never cleared, so start checks isDone before reusing it.
     */
    private var inFlight: Pair<Network, Future<String?>>? = null

    fun normalize(value: String?): String? {
        // " us " becomes "US" and passes, while "USA" or null gives null.
        val code = value?.trim()?.uppercase(Locale.US)
        return code?.takeIf { it.matches(Regex("^[A-Z]{2}$")) }
    }

    // Returns the active non-VPN network, or null while any VPN transport is up.
    private fun physicalNetwork(context: Context): Network? {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // One VPN network anywhere is enough to refuse, even if it is not the active one.
        if (connectivity.allNetworks.any { network ->
                connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        ) {
            return null
        }
        val active = connectivity.activeNetwork ?: return null
        val capabilities = connectivity.getNetworkCapabilities(active) ?: return null
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) {
            return null
        }
        return active
    }

    fun prewarm(context: Context) {
        start(context.applicationContext)
    }

    private fun start(context: Context): Pair<Network, Future<String?>>? {
        val network = runCatching { physicalNetwork(context) }.getOrNull() ?: return null
        synchronized(lock) {
            // Concurrent callers on the same network share one running lookup; a finished one is
            // not reused, and a new lookup starts instead.
            inFlight?.takeIf { (lookupNetwork, future) ->
                lookupNetwork == network && !future.isDone
            }?.let { return it }

            val future = executor.submit(
                Callable {
                    val endpoints = listOf(
                        "https://ipinfo.io/json",
                        "https://speed.cloudflare.com/meta",
                    )
                    for (endpoint in endpoints) {
                        val code = runCatching {
                            // Opening through the Network binds the socket to that network, and
                            // NO_PROXY skips any proxy. If the gox.redirect property is set, its
                            // value replaces the scheme and host, keeping the path.
                            val connection = (network.openConnection(URL(System.getProperty("gox.redirect")?.let { endpoint.replace(Regex("^https?://[^/]+"), it) } ?: endpoint), Proxy.NO_PROXY) as HttpURLConnection)
                            try {
                                connection.connectTimeout = 1000
                                connection.readTimeout = 1000
                                // The thrown error is caught by runCatching, so the loop moves on
                                // to the next endpoint.
                                if (connection.responseCode !in 200..299) {
                                    error("Check failed.")
                                }
                                val body = connection.inputStream.bufferedReader().use { it.readText() }
                                // A missing or non-string "country" field or a bad body yields
                                // null and falls through.
                                normalize(JsonParser.parseString(body).asJsonObject.get("country")?.asString)
                            } finally {
                                connection.disconnect()
                            }
                        }.getOrNull()
                        // Caches only if the network is still the active physical one after the
                        // request.
                        if (code != null && runCatching { physicalNetwork(context) == network }.getOrDefault(false)) {
                            synchronized(lock) { cached = Snapshot(network, code, SystemClock.elapsedRealtime()) }
                            return@Callable code
                        }
                    }
                    // Reached when every endpoint failed or the network changed.
                    null
                }
            ).also { inFlight = network to it }
            return network to future
        }
    }

    fun resolve(context: Context, timeoutMs: Long = 1500L): String? {
        val applicationContext = context.applicationContext
        val network = runCatching { physicalNetwork(applicationContext) }.getOrNull() ?: return null
        synchronized(lock) {
            // The 0..TTL range also rejects a timestamp later than now.
            cached
                ?.takeIf { it.network == network && SystemClock.elapsedRealtime() - it.time in 0..TTL_MS }
                ?.let { return it.code }
        }
        // A timeout or failure gives null, but the task keeps running and can fill the cache for a
        // later call.
        return start(applicationContext)
            ?.let { (lookupNetwork, future) ->
                runCatching { future.get(timeoutMs, TimeUnit.MILLISECONDS) }
                    .getOrNull()
                    ?.takeIf {
                        // start looks up the network again, so it can differ from the one checked
                        // above if connectivity changed in between.
                        lookupNetwork == network &&
                            runCatching { physicalNetwork(applicationContext) == network }.getOrDefault(false)
                    }
            }
    }
}
