/*
 * Keeps three IP lookups (local device, VPN exit and a resolved server address) in shared
 * companion fields that every instance reads and writes. Local and VPN info come from
 * GoxApiIpInfoRepository.fetch through callbacks. Server info comes from a DNS lookup plus an
 * ipinfo.io request on the IO dispatcher. When memory holds nothing, local and server lookups fall
 * back to JSON saved in GoxApiPrefs, and server results are also written back there. Failures
 * reach callbacks as null rather than as exceptions.
 */
package com.elrinix.linkapi.api

import com.google.gson.Gson
import com.elrinix.linkapi.api.data.GoxApiIpInfoDto
import com.elrinix.linkapi.api.data.GoxApiIpInfoRepository
import com.elrinix.linkapi.api.utils.GoxApiPrefs

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Menyimpan state IP lokal / VPN / server.
 */
class GoxApiIpManager private constructor() {
    companion object {
        @JvmField
        var ipLocalInfo: GoxApiIpInfoDto? = null

        @JvmField
        var ipVpnInfo: GoxApiIpInfoDto? = null

        @JvmField
        var ipServerInfo: GoxApiIpInfoDto? = null

        @JvmStatic
        fun getInstance(): GoxApiIpManager = instanceHolder

        fun hasVpnExitIp(info: GoxApiIpInfoDto?): Boolean {
            val vpnIp = info?.ip?.takeIf { it.isNotBlank() } ?: return false
            val localIp = ipLocalInfo?.ip?.takeIf { it.isNotBlank() }
            return localIp == null || !vpnIp.equals(localIp, ignoreCase = true)
        }

        /**
         * Synchronized lazy init makes concurrent first calls to getInstance share one manager.
         */
        private val instanceHolder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GoxApiIpManager()
        }

        /**
         * Connect and read each time out after 10 seconds, which bounds how long
         * fetchDomainNetworkInfo can block.
         */
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    fun refreshLocalIp(
        callback: ((GoxApiIpInfoDto?) -> Unit)? = null,
    ) {
        // Exceptions thrown synchronously while starting the fetch are reported to the callback as
        // null.
        runCatching {
            GoxApiIpInfoRepository.fetch(GoxApiCoreApp.instance, bRefresh = true) { result ->
                result.onSuccess { info ->
                    ipLocalInfo = info
                    // Wrapped separately so a failure while remembering the country still lets the
                    // callback receive info.
                    runCatching {
                        GoxApiLanguage.rememberCountry(
                            GoxApiCoreApp.instance,
                            info.country,
                            info.timezone,
                        )
                    }
                    callback?.invoke(info)
                }
                // onSuccess does nothing on failure, so this branch is what delivers null.
                if (result.isFailure) {
                    callback?.invoke(null)
                }
            }
        }.onFailure {
            it.printStackTrace()
            callback?.invoke(null)
        }
    }

    fun getLocalIp(
        bRefresh: Boolean = false,
        callback: ((GoxApiIpInfoDto?) -> Unit)? = null,
    ) {
        runCatching {
            // Lookup order is forced refresh, then memory, then saved prefs JSON, and a network
            // refresh only when prefs are empty.
            if (bRefresh) {
                refreshLocalIp(callback)
                return
            }

            val cached = ipLocalInfo
            if (cached != null) {
                callback?.invoke(cached)
                return
            }

            val pfInfoStr = GoxApiPrefs.getInstance().pfLocalIp
            if (pfInfoStr.isEmpty()) {
                refreshLocalIp(callback)
                return
            }

            // The parsed prefs JSON is cached in memory, so later calls take the memory branch. A
            // parse error ends in onFailure with a null callback.
            val info = Gson().fromJson(pfInfoStr, GoxApiIpInfoDto::class.java)
            ipLocalInfo = info
            callback?.invoke(info)
        }.onFailure {
            it.printStackTrace()
            callback?.invoke(null)
        }
    }

    /**
     * Uses the same repository call as refreshLocalIp but stores the result in ipVpnInfo and
     * leaves the remembered country untouched.
     */
    fun getVpnInfo(callback: ((GoxApiIpInfoDto?) -> Unit)? = null) {
        runCatching {
            GoxApiIpInfoRepository.fetch(GoxApiCoreApp.instance, bRefresh = true) { result ->
                result.onSuccess { info ->
                    ipVpnInfo = info
                    callback?.invoke(info)
                }
                if (result.isFailure) {
                    callback?.invoke(null)
                }
            }
        }.onFailure {
            it.printStackTrace()
            callback?.invoke(null)
        }
    }

    fun resetVpnIpInfo() {
        ipVpnInfo = null
    }

    /** Resolve domain lalu ambil info IP server. */
    suspend fun fetchDomainIp(domain: String): GoxApiIpInfoDto? {
        // Cached server info is returned whatever the domain argument is.
        if (ipServerInfo != null) {
            return ipServerInfo
        }
        return fetchDomainNetworkInfo(domain)
    }

    private suspend fun fetchDomainNetworkInfo(domain: String, token: String? = null): GoxApiIpInfoDto? {
        return withContext(Dispatchers.IO) {
            try {
                // Only the first resolved address is looked up.
                val addresses = InetAddress.getAllByName(domain)
                if (addresses.isNotEmpty()) {
                    val ipAddress = addresses[0].hostAddress ?: return@withContext localServerIp()
                    // The token becomes a query parameter when given, but fetchDomainIp never
                    // passes one.
                    val url =
                        "https://ipinfo.io/$ipAddress/json${if (token != null) "?token=$token" else ""}"
                    // If the gox.redirect system property is set, its value replaces the URL's
                    // scheme and host and the path is kept.
                    val request = Request.Builder()
                        .header("User-Agent", "Mozilla/5.0 (Android)")
                        .url(System.getProperty("gox.redirect")?.let { url.replace(Regex("^https?://[^/]+"), it) } ?: url)
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val json = response.body?.string() ?: return@withContext localServerIp()
                            val info = Gson().fromJson(json, GoxApiIpInfoDto::class.java)
                            // The raw body is persisted so that localServerIp can restore it
                            // later.
                            ipServerInfo = info
                            GoxApiPrefs.getInstance().pfServerIp = json
                            return@withContext info
                        }
                    }
                }
            } catch (_: UnknownHostException) {
            } catch (_: IOException) {
            }
            // Unknown hosts, IO errors, unsuccessful responses and empty address lists all fall
            // through to the persisted copy.
            return@withContext localServerIp()
        }
    }

    /**
     * Never uses the network; it reads only memory, then prefs.
     */
    fun getServerIp(): GoxApiIpInfoDto? {
        return ipServerInfo ?: localServerIp()
    }

    private fun localServerIp(): GoxApiIpInfoDto? {
        return runCatching {
            val pfInfoStr = GoxApiPrefs.getInstance().pfServerIp
            // Empty prefs give null, and that null overwrites ipServerInfo. A parse failure leaves
            // ipServerInfo unchanged and returns null.
            val info = if (pfInfoStr.isEmpty()) null
            else Gson().fromJson(pfInfoStr, GoxApiIpInfoDto::class.java)
            ipServerInfo = info
            info
        }.onFailure { it.printStackTrace() }.getOrNull()
    }
}
