package com.calrifen.sslog.model.ad

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebView
import com.calrifen.sslog.SSLogAdTriggerInfo
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.SSLogRuntime

class SSAdLogManager {
    companion object

    private var lastKnownVpnSessionId: String = ""

    private var lastKnownConnectionId: String = ""

    /**
     * Guards the selected DNS provider, server and strategy version for reads from other threads.
     */
    private val stateLock = Any()

    private var selectedDnsProvider: AdDnsProvider? = null
    private var selectedDnsServer: String = ""
    private var dnsStrategyVersion: String = ""

    private fun AdSceneState.snapshot(): AdSceneSnapshot = AdSceneSnapshot(
        opportunityId,
        triggerType,
        placement,
        decisionId,
        requestId,
        adInstanceId,
        vpnSessionId,
        connectionId,
        requestType,
        refillReason,
        responseId,
        mediationAdapter,
        adSource,
        showingVpnActive,
        isPreload,
        requestStartedAtMs,
        loadedAtMs,
        showAttemptAtMs,
        showStartedAtMs,
        impressionAtMs,
        estimatedExpireAtMs,
        requestProbeId,
        requestAdNodeRoute,
        requestNetworkDiagnosis,
        requestFailureStage,
    )

    private fun AdSceneSnapshot.withVpnSessionId(vpnSessionId: String): AdSceneSnapshot {
        // A blank id keeps the snapshot's existing id instead of clearing it.
        return if (vpnSessionId.isBlank()) this else copy(vpnSessionId = vpnSessionId)
    }

    /**
     * An explicit id wins, then the live session, then the last known id. A blank or
     * whitespace-only value falls through to the next source.
     */
    private fun currentAdVpnSessionId(vpnSessionId: String? = null): String {
        val explicit = vpnSessionId.orEmpty().trim()
        if (explicit.isNotBlank()) return explicit
        return SSLogApi.vpn.currentSession?.vpnSessionId.orEmpty().trim()
            .ifBlank { lastKnownVpnSessionId }
    }

    private fun currentAdConnectionId(connectionId: String? = null): String {
        val explicit = connectionId.orEmpty().trim()
        if (explicit.isNotBlank()) return explicit
        return SSLogApi.vpn.currentSession?.connectionId.orEmpty().trim()
            .ifBlank { lastKnownConnectionId }
    }

    private fun currentSelectedDnsProvider(): AdDnsProvider? = synchronized(stateLock) {
        selectedDnsProvider
    }

    private fun currentSelectedDnsServer(): String = synchronized(stateLock) {
        selectedDnsServer.takeIf { it.isNotBlank() } ?: ""
    }

    private fun currentDnsStrategyVersion(): String = synchronized(stateLock) {
        dnsStrategyVersion.takeIf { it.isNotBlank() } ?: ""
    }

    private fun currentVpnConnectedDurationMs(): Long? {
        val vpnConnectedAt = SSLogApi.vpn.currentSession?.vpnConnectedTime?.takeIf { it > 0L }
            ?: return null
        // Clamped to 0 if the wall clock is now earlier than the connect time. Null when there is
        // no session or no positive connect time.
        return (System.currentTimeMillis() - vpnConnectedAt).coerceAtLeast(0L)
    }

    private fun adFormat(type: Any): AdFormat {
        return when (sceneName(type)) {
            "banner" -> AdFormat.BANNER
            "INTERS", "interstitial" -> AdFormat.INTERSTITIAL
            "REWARD", "rewarded" -> AdFormat.REWARDED
            "NATIVE", "native" -> AdFormat.NATIVE
            "OPEN", "app_open" -> AdFormat.APP_OPEN
            else -> AdFormat.UNKNOWN
        }
    }
    /**
     * Enums give their name; other values keep the text after the last dot, e.g. "AdType.REWARD"
     * becomes "REWARD".
     */
    private fun sceneName(sceneType: Any): String =
        (sceneType as? Enum<*>)?.name ?: sceneType.toString().substringAfterLast('.')

    private fun resolveActivityState(activity: Activity): String = when {
        SSLogRuntime.environmentProvider?.isAppInBackground() == true -> "background"
        activity.isDestroyed || activity.isFinishing -> "no_presenter"
        else -> "active"
    }

    private fun resolveNetworkType(context: Context): String {
        // Any exception from the connectivity service gives "unknown". No active network gives
        // "none".
        return runCatching {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching "unknown"
            val network = manager.activeNetwork ?: return@runCatching "none"
            val capabilities = manager.getNetworkCapabilities(network) ?: return@runCatching "unknown"
            // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        }.getOrDefault("unknown")
    }

    private fun mapAdErrorCategory(errorCode: String?, errorMessage: String? = null): String =
        when {
            // The message check runs first, so code "0" with a JavascriptEngine message gives
            // javascript_engine_unavailable, not internal_error.
            isJavascriptEngineError(errorMessage) -> "javascript_engine_unavailable"
            errorCode?.trim() == "1" -> "invalid_request"
            errorCode?.trim() == "2" -> "network_error"
            errorCode?.trim() == "3" -> "no_fill"
            errorCode?.trim() == "0" -> "internal_error"
            else -> "unknown"
        }

    private fun mapAdNetworkDiagnosis(
        errorCode: String?,
        errorMessage: String?,
    ): AdNetworkDiagnosis {
        // Null parts are dropped before joining, e.g. code "2" and message "Timeout" give "2
        // timeout".
        val text = listOfNotNull(errorCode, errorMessage).joinToString(" ").lowercase()
        // Order decides the result: a DNS timeout is caught before the generic timeout, and any
        // timeout or TLS text wins over a Google ad host name, so "connect timeout to googleads"
        // maps to CONNECT_TIMEOUT.
        return when {
            text.contains("unable to resolve host") ||
                text.contains("unknownhost") ||
                text.contains("nxdomain") -> AdNetworkDiagnosis.DNS_FAILED
            text.contains("dns") && text.contains("timeout") -> AdNetworkDiagnosis.DNS_TIMEOUT
            text.contains("connect") && text.contains("timeout") -> AdNetworkDiagnosis.CONNECT_TIMEOUT
            text.contains("timeout") -> AdNetworkDiagnosis.CONNECT_TIMEOUT
            text.contains("tls") || text.contains("ssl") -> AdNetworkDiagnosis.TLS_FAILED
            text.contains("googleads") || text.contains("doubleclick") || text.contains("googlesyndication") ->
                AdNetworkDiagnosis.GOOGLE_HOST_UNREACHABLE
            text.contains("javascriptengine") || text.contains("javascript engine") || text.contains("webview") ->
                AdNetworkDiagnosis.WEBVIEW_ERROR
            text.contains("network") || text.contains("no connectivity") || text.contains("offline") ->
                AdNetworkDiagnosis.NETWORK_UNAVAILABLE
            errorCode?.trim() == "3" -> AdNetworkDiagnosis.NO_FILL
            errorCode?.trim() == "0" -> AdNetworkDiagnosis.SDK_INTERNAL_ERROR
            else -> AdNetworkDiagnosis.UNKNOWN
        }
    }

    private fun mapAdLoadFailureStage(
        errorCode: String?,
        errorMessage: String?,
    ): AdLoadFailureStage {
        val text = listOfNotNull(errorCode, errorMessage).joinToString(" ").lowercase()
        // "https" must be tested before "http", since every "https" message also contains "http".
        // Any "dns" mention maps to DNS here, while the diagnosis above needs "dns" plus
        // "timeout".
        return when {
            text.contains("unable to resolve host") ||
                text.contains("unknownhost") ||
                text.contains("nxdomain") ||
                text.contains("dns") -> AdLoadFailureStage.DNS
            text.contains("tls") || text.contains("ssl") -> AdLoadFailureStage.TLS
            text.contains("https") -> AdLoadFailureStage.HTTPS
            text.contains("http") -> AdLoadFailureStage.HTTP
            text.contains("javascriptengine") || text.contains("javascript engine") || text.contains("webview") ->
                AdLoadFailureStage.WEBVIEW
            // This sits before the "connect" check because "no connectivity" also contains
            // "connect" and should map to NETWORK, not TCP.
            text.contains("network") || text.contains("no connectivity") || text.contains("offline") ->
                AdLoadFailureStage.NETWORK
            text.contains("connect") || text.contains("timeout") -> AdLoadFailureStage.TCP
            errorCode?.trim() == "3" -> AdLoadFailureStage.NO_FILL
            errorCode?.trim() == "0" -> AdLoadFailureStage.SDK
            else -> AdLoadFailureStage.UNKNOWN
        }
    }

    private fun isJavascriptEngineError(message: String?): Boolean =
        message.orEmpty().contains("JavascriptEngine", ignoreCase = true) ||
            message.orEmpty().contains("JavaScriptEngine", ignoreCase = true) ||
            message.orEmpty().contains("Unable to obtain a JavascriptEngine", ignoreCase = true) ||
            message.orEmpty().contains("javascript engine", ignoreCase = true)

    private fun currentWebViewPackageName(): String = runCatching {
            WebView.getCurrentWebViewPackage()?.packageName.orEmpty()
        }.getOrDefault("")

    private fun currentWebViewVersion(): String {
        return runCatching {
            // An empty or failed lookup reports "unknown", while the package name lookup above
            // returns "".
            WebView.getCurrentWebViewPackage()?.versionName.orEmpty()
        }.getOrDefault("").ifBlank { "unknown" }
    }

    private fun packageVersion(packageManager: PackageManager, packageName: String): String =
        runCatching {
            // API 33 and later take the flags object. Older levels use the int overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            packageInfo.versionName.orEmpty()
        }.getOrDefault("")

    private fun normalizeIpAfterStatus(ipAfterConnect: String?, triggerInfo: SSLogAdTriggerInfo?): String {
        val value = ipAfterConnect?.trim().orEmpty()
        return when {
            value.isNotBlank() && value == "0.0.0.0" -> IpAfterStatus.UNKNOWN.value
            value.isNotBlank() && isValidIpAddress(value) -> IpAfterStatus.SUCCESS.value
            value.isNotBlank() -> IpAfterStatus.FAILED.value
            // With a blank address, the trigger info decides: none means not started, and
            // unresolved or a timeout error code means timeout.
            triggerInfo == null -> IpAfterStatus.NOT_STARTED.value
            !triggerInfo.ipResolved -> IpAfterStatus.TIMEOUT.value
            triggerInfo.errorCode.orEmpty().contains("timeout", ignoreCase = true) -> IpAfterStatus.TIMEOUT.value
            else -> IpAfterStatus.UNKNOWN.value
        }
    }

}
