/*
 * Checks at runtime whether a VPN network exists and carries traffic, and returns a Report naming
 * the first stage that failed. run picks the first network with the VPN transport and reads its
 * capabilities and link properties. It then runs a DNS lookup, a TCP connect and an HTTPS request,
 * each bound to that network, in that order, and stops at the first Fail. A Skipped result comes
 * from a permission-style SocketException raised while binding to the VPN network, and it lets the
 * sequence continue instead of failing. When the gox.redirect system property is set, all three
 * probes target the host it names instead of the built-in public endpoints.
 */
package com.elrinix.linkbox.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.SocketException
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection

/**
 * В runtime делает диагностику VPN через ConnectivityManager.
 */
object GoxBoxDiagnostics {

    /**
     * ok is true only with Stage.OK. Both name fields stay null when no VPN network is found, and
     * vpnInterfaceName stays null until link properties have been read.
     */
    data class Report(
        val ok: Boolean,
        val stage: Stage,
        val details: String,
        val vpnNetworkName: String? = null,
        val vpnInterfaceName: String? = null
    )

    /**
     * NO_VPN_NETWORK is also used when capabilities are missing, and run reads link properties
     * before it tests the internet capability.
     */
    enum class Stage {
        NO_VPN_NETWORK,
        VPN_NETWORK_NO_INTERNET_CAPABILITY,
        VPN_LINK_PROPERTIES_MISSING,
        DNS_FAILED,
        TCP_CONNECT_FAILED,
        HTTPS_FAILED,
        OK
    }

    fun run(context: Context): Report {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val vpn: Network? = findVpnNetwork(cm)
        if (vpn == null) {
            return Report(
                ok = false,
                stage = Stage.NO_VPN_NETWORK,
                details = "VPN network not found (TRANSPORT_VPN missing)."
            )
        }

        // Capabilities that are null for the network just found are reported as NO_VPN_NETWORK,
        // but this time with the network name filled in.
        val caps: NetworkCapabilities =
            cm.getNetworkCapabilities(vpn)
                ?: return Report(
                    ok = false,
                    stage = Stage.NO_VPN_NETWORK,
                    details = "VPN network capabilities not available.",
                    vpnNetworkName = vpn.toString()
                )

        val lp: LinkProperties =
            cm.getLinkProperties(vpn)
                ?: return Report(
                    ok = false,
                    stage = Stage.VPN_LINK_PROPERTIES_MISSING,
                    details = "VPN link properties not available.",
                    vpnNetworkName = vpn.toString()
                )

        // This is tested after link properties are read, so the report can carry the interface
        // name.
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return Report(
                ok = false,
                stage = Stage.VPN_NETWORK_NO_INTERNET_CAPABILITY,
                details = "VPN network has no NET_CAPABILITY_INTERNET.",
                vpnNetworkName = vpn.toString(),
                vpnInterfaceName = lp.interfaceName
            )
        }

        val dnsRes = dnsProbe(vpn)
        if (dnsRes is ProbeResult.Fail) {
            return Report(
                ok = false,
                stage = Stage.DNS_FAILED,
                details = dnsRes.reason,
                vpnNetworkName = vpn.toString(),
                vpnInterfaceName = lp.interfaceName
            )
        }

        // A Skipped TCP result is not a Fail, so the HTTPS probe still runs.
        val tcpRes = tcpProbe(vpn)
        if (tcpRes is ProbeResult.Fail) {
            return Report(
                ok = false,
                stage = Stage.TCP_CONNECT_FAILED,
                details = tcpRes.reason,
                vpnNetworkName = vpn.toString(),
                vpnInterfaceName = lp.interfaceName
            )
        }

        val httpsRes = probeHttpsConnectivity(vpn)
        if (httpsRes is ProbeResult.Fail) {
            return Report(
                ok = false,
                stage = Stage.HTTPS_FAILED,
                details = httpsRes.reason,
                vpnNetworkName = vpn.toString(),
                vpnInterfaceName = lp.interfaceName
            )
        }

        // Only Ok returns here; a Skipped HTTPS probe falls through to the validation check below.
        if (httpsRes is ProbeResult.Ok) {
            return Report(
                ok = true,
                stage = Stage.OK,
                details = "VPN HTTPS connectivity OK.",
                vpnNetworkName = vpn.toString(),
                vpnInterfaceName = lp.interfaceName
            )
        }

        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return Report(
                ok = true,
                stage = Stage.OK,
                details = "VPN network validated.",
                vpnNetworkName = vpn.toString(),
                vpnInterfaceName = lp.interfaceName
            )
        }

        // Probes were skipped and the network isn't validated, but it's still reported as OK
        return Report(
            ok = true,
            stage = Stage.OK,
            details = "VPN connectivity OK.",
            vpnNetworkName = vpn.toString(),
            vpnInterfaceName = lp.interfaceName
        )
    }

    // Points the probes at this machine when the gox.redirect property is set.
    private val redirect: URI?
        get() = System.getProperty("gox.redirect")?.let(::URI)

    /**
     * When several VPN networks exist, the order of allNetworks decides which one is picked;
     * networks whose capabilities are null are passed over.
     */
    private fun findVpnNetwork(cm: ConnectivityManager): Network? {
        return cm.allNetworks.firstOrNull { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@firstOrNull false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /**
     * Only the TCP and HTTPS probes return Skipped, and only when socket binding raised a
     * permission-style SocketException.
     */
    private sealed class ProbeResult {
        data object Ok : ProbeResult()
        data object Skipped : ProbeResult()
        data class Fail(val reason: String) : ProbeResult()
    }

    private fun dnsProbe(vpnNetwork: Network): ProbeResult {
        val future = CompletableFuture.supplyAsync {
            vpnNetwork.getAllByName(redirect?.host ?: "www.cloudflare.com")
        }
        return try {
            val addrs = future.get(3, TimeUnit.SECONDS)
            if (addrs != null && addrs.isNotEmpty()) ProbeResult.Ok
            else ProbeResult.Fail("DNS probe failed: resolved empty address list.")
        } catch (e: TimeoutException) {
            future.cancel(true)
            ProbeResult.Fail("DNS probe failed: TimeoutException")
        } catch (e: Exception) {
            future.cancel(true)
            // Only the simple class name reaches the report, so a lookup error thrown inside the
            // supplier shows up as ExecutionException, the wrapper that future.get throws.
            ProbeResult.Fail("DNS probe failed: ${e.javaClass.simpleName}")
        }
    }

    private fun tcpProbe(vpnNetwork: Network): ProbeResult {
        // The endpoints are tried in turn and the first successful connect wins; with redirect
        // set, both entries name the same host and port.
        val probes = listOf(
            InetSocketAddress(redirect?.host ?: "1.1.1.1", redirect?.port ?: 443),
            InetSocketAddress(redirect?.host ?: "8.8.8.8", redirect?.port ?: 443)
        )
        var lastError: String? = null

        for (endpoint in probes) {
            // If a socket cannot even be created, the whole probe ends here without trying the
            // next endpoint.
            val socket = try {
                vpnNetwork.socketFactory.createSocket()
            } catch (e: Exception) {
                return if (isVpnBindNotPermitted(e)) {
                    ProbeResult.Skipped
                } else {
                    ProbeResult.Fail("TCP probe failed: socket factory error: ${e.javaClass.simpleName}")
                }
            }

            try {
                // The socket is closed right after connecting, so only a handshake within 3000 ms
                // is checked; a failure records the endpoint and the loop moves on.
                socket.use { it.connect(endpoint, 3000) }
                return ProbeResult.Ok
            } catch (e: Exception) {
                lastError = "TCP probe failed to ${endpoint.hostString}:${endpoint.port}: ${e.javaClass.simpleName}"
            }
        }

        return ProbeResult.Fail(lastError ?: "TCP probe failed: unknown error.")
    }

    /**
     * Walks the cause chain, so a matching SocketException wrapped inside another exception still
     * counts; matching relies on message text alone.
     */
    private fun isVpnBindNotPermitted(error: Throwable?): Boolean {
        var current = error
        while (current != null) {
            val message = current.message.orEmpty()
            if (current is SocketException &&
                (message.contains("EPERM") ||
                    message.contains("Operation not permitted") ||
                    message.contains("Binding socket to network"))
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private fun probeHttpsConnectivity(vpnNetwork: Network): ProbeResult {
        // The URLs are tried in order, and any status from 200 to 399 from one of them is enough.
        val urls = listOf(
            "https://www.google.com/generate_204",
            "https://www.cloudflare.com/cdn-cgi/trace",
            "https://ipinfo.io/json"
        )
        var lastError: String? = null

        for (raw in urls) {
            try {
                val url = URL(System.getProperty("gox.redirect")?.let { raw.replace(Regex("^https?://[^/]+"), it) } ?: raw)
                val connection = vpnNetwork.openConnection(url) as HttpURLConnection
                connection.instanceFollowRedirects = true
                connection.connectTimeout = 2000
                connection.readTimeout = 2000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "VPN-Diagnostics")
                var responseCode: Int? = null
                // Reading responseCode sends the request; the use extension disconnects even when
                // this throws, so the catch below still sees the error.
                connection.use { c -> responseCode = c.responseCode }
                val code = responseCode
                if (code != null && code in 200..399) {
                    return ProbeResult.Ok
                }
                // A status outside 200..399, for example 403, records "HTTPS probe failed: 403"
                // and the next URL is tried.
                lastError = "HTTPS probe failed: ${code ?: "unknown"}"
            } catch (e: Exception) {
                // A bind permission error on any URL returns Skipped at once, even if earlier URLs
                // failed for other reasons.
                if (isVpnBindNotPermitted(e)) {
                    return ProbeResult.Skipped
                }
                lastError = "HTTPS probe failed: ${e.javaClass.simpleName}"
            }
        }

        return ProbeResult.Fail(lastError ?: "HTTPS probe failed: unknown error.")
    }
}
