/*
 * Turns named events into analytics bundles and sends each one twice, once to the analytics
 * provider and once to an optional reporter. emitEvent trims the name and adds the "jk_" prefix,
 * then emit converts each caller parameter through putTelemetryValue, fills shared fields with
 * putCommonParameters, snapshots the bundle as JSON and sends it. Shared fields are added only
 * when their key is absent, so a caller parameter with the same key wins. The foreground session
 * id is shared state guarded by sessionLock and read by every event, and errors are printed and
 * never reach the caller.
 */
package com.calrifen.sslog

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AdFlowTelemetry {
    private const val SCHEMA_VERSION = "1.8.0"
    private const val PREF_COMMON_PARAMS = "ss_app_once_params"

    private const val MAX_STRING_LENGTH = 100

    /**
     * SupervisorJob keeps one failed report from cancelling the scope, so later reports still
     * launch on the IO pool.
     */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counts events across the process, starting at 0 so the first event gets 1.
     */
    private val clientSequence = AtomicLong(0L)

    private val sessionLock = Any()

    @Volatile
    private var foregroundSessionStarted = false

    @Volatile
    private var foregroundSessionEnded = false

    /**
     * Created when the object initializes, so events sent before any beginForegroundSession still
     * carry a session id.
     */
    @Volatile
    private var currentSessionId: String = newEventId()

    internal fun beginForegroundSession(): String {
        synchronized(sessionLock) {
            // A new id is made only after a start followed by an end: begin gives A, end, then
            // begin gives B, while two begins in a row both return A.
            if (foregroundSessionStarted && foregroundSessionEnded) {
                currentSessionId = newEventId()
            }

            foregroundSessionStarted = true
            foregroundSessionEnded = false

            return currentSessionId
        }
    }

    internal fun endForegroundSession() {
        synchronized(sessionLock) {
            // Ending before any start is ignored, so it cannot force a new id on the first begin.
            if (foregroundSessionStarted) {
                foregroundSessionEnded = true
            }
        }
    }

    internal fun emitEvent(eventName: String, params: Map<String, Any?>) {
        val normalized = eventName.trim()
        if (normalized.isBlank()) {
            return
        }

        // For example " ad_show " becomes "jk_ad_show", while "jk_ad_show" is left as is.
        val withPrefix = if (normalized.startsWith("jk_")) normalized else "jk_$normalized"
        emit(withPrefix, params)
    }

    private fun emit(name: String, params: Map<String, Any?>) {
        try {
            val event = AnalyticsEvent(name)
            for ((key, value) in params) {
                putTelemetryValue(event.bundle, key, value)
            }
            putCommonParameters(event.bundle, name)
            // The payload is a String taken now, so the later background report does not read the
            // bundle again.
            val payload = event.bundleToJson()

            runCatching {
                SSLogAnalytics.instance.provideAnalytics().logEvent(name, event.bundle)
            }.onFailure {
                it.printStackTrace()
            }

            val reporter = SSLogRuntime.reporter
            if (reporter != null) {
                // Reporting runs off the caller's thread, using the reporter read just above.
                reportScope.launch {
                    runCatching {
                        reporter.report(event.name, payload)
                    }.onFailure {
                        it.printStackTrace()
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun putCommonParameters(bundle: Bundle, eventName: String) {
        try {
            val appContext = SSLogRuntime.applicationContext
            val network = if (appContext == null) "unknown" else resolveNetworkType(appContext)

            // Arguments are evaluated before the absence check, so each event draws a new UUID and
            // advances client_sequence even when the caller already supplied that key.
            putTelemetryValueIfAbsent(bundle, "event_id", newEventId())
            putTelemetryValueIfAbsent(bundle, "schema_version", SCHEMA_VERSION)
            putTelemetryValueIfAbsent(bundle, "my_user_id", resolveMyUserId())
            putTelemetryValueIfAbsent(bundle, "logged_at_ms", System.currentTimeMillis())
            putTelemetryValueIfAbsent(bundle, "client_sequence", clientSequence.incrementAndGet())
            putTelemetryValueIfAbsent(bundle, "session_id", currentSessionId)
            putTelemetryValueIfAbsent(bundle, "app_state", SSLogRuntime.resolveAppState())
            // An empty screen name is dropped by sanitizeString, so the key is omitted, and a null
            // vpn_active is omitted too, while true or false becomes "1" or "0".
            putTelemetryValueIfAbsent(bundle, "screen_name", SSLogRuntime.environmentProvider?.currentScreenName() ?: "")
            putTelemetryValueIfAbsent(bundle, "network_type", network)
            putTelemetryValueIfAbsent(bundle, "vpn_active", SSLogRuntime.environmentProvider?.isVpnActive())
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Nulls add nothing, Booleans become "1" or "0", Int and Long become decimal strings, Double
     * and Float keep their type, and anything else goes through toString and sanitizeString.
     */
    private fun putTelemetryValue(bundle: Bundle, key: String, value: Any?) {
        if (value == null) {
            return
        }

        when (value) {
            is String -> {
                // attribution_data skips sanitizing, so it keeps control characters and may exceed
                // 100 characters, and only a blank value is dropped.
                if (key == "attribution_data") {
                    if (!value.isBlank()) {
                        bundle.putString(key, value)
                    }
                } else {
                    sanitizeString(value)?.let { bundle.putString(key, it) }
                }
            }

            is Boolean -> bundle.putString(key, if (value) "1" else "0")

            is Int -> bundle.putString(key, value.toString())
            is Long -> bundle.putString(key, value.toString())
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)

            else -> {
                sanitizeString(value.toString())?.let { bundle.putString(key, it) }
            }
        }
    }

    private fun putTelemetryValueIfAbsent(bundle: Bundle, key: String, value: Any?) {
        if (bundle.containsKey(key)) {
            return
        }
        putTelemetryValue(bundle, key, value)
    }

    /**
     * Fallback order is the configured user id, then the persistent device id, then the current
     * session id when there is no context or the lookup throws.
     */
    private fun resolveMyUserId(): String {
        val configuredUserId = SSLogAnalytics.instance.provideUserId()
        if (configuredUserId.isNotBlank()) {
            return configuredUserId
        }

        return resolvePersistentUniqueId()
    }

    private fun resolvePersistentUniqueId(): String {
        val appContext = SSLogRuntime.applicationContext ?: return currentSessionId
        return runCatching {
            AppUtils.getPersistentUniqueId(appContext)
        }.getOrDefault(currentSessionId)
    }

    /**
     * Strips control characters, trims and caps the length, so "  ab\ncd  " yields "abcd", a
     * 150-character value keeps its first 100 characters, and an all-whitespace value yields null
     * so callers store nothing.
     */
    private fun sanitizeString(value: String): String? {
        val filtered = value.filter { ch -> !ch.isISOControl() }
        val trimmed = filtered.trim()
        if (trimmed.isBlank()) {
            return null
        }
        return if (trimmed.length > MAX_STRING_LENGTH) {
            trimmed.substring(0, MAX_STRING_LENGTH)
        } else {
            trimmed
        }
    }

    /**
     * No active network gives "none", while a missing service, missing capabilities, another
     * transport or any exception gives "unknown". Wi-Fi is tested first, so a network with both
     * Wi-Fi and cellular transports reports "wifi".
     */
    private fun resolveNetworkType(context: Context): String {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
            val activeNetwork = connectivityManager.activeNetwork ?: return "none"
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "unknown"

            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (_: Throwable) {
            "unknown"
        }
    }

    private fun normalizeCountryCode(country: String?): String? {
        val normalized = country.orEmpty().trim()
        if (normalized.length != 2) {
            return null
        }
        return normalized.uppercase(Locale.US)
    }

    private fun resolveCarrier(context: Context): String? {
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
            val carrierName = telephonyManager.networkOperatorName
            carrierName?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    private fun resolveConnectionType(networkType: String): String {
        if (SSLogRuntime.environmentProvider?.isVpnActive() == true) {
            return "vpn"
        }

        return when (networkType) {
            "wifi", "cellular", "ethernet", "none" -> networkType
            else -> "unknown"
        }
    }

    private enum class IpContext {
        VPN,
        AD,
        DEFAULT
    }

    private fun resolveIpContext(eventName: String): IpContext {
        if (eventName.startsWith("jk_vpn_")) {
            return IpContext.VPN
        }

        if (eventName.startsWith("jk_ad_")) {
            return IpContext.AD
        }

        return IpContext.DEFAULT
    }

    private fun resolvePrimaryIpInfo(context: IpContext): SSLogIpInfo? {
        return when (context) {
            IpContext.VPN -> SSLogIpManager.vpnIpInfo
            IpContext.AD -> SSLogIpManager.adVpnIpInfo
            IpContext.DEFAULT -> SSLogIpManager.getBestIpInfo()
        }
    }

    private fun resolveExitIpInfo(context: IpContext): SSLogIpInfo? {
        return when (context) {
            IpContext.VPN -> SSLogIpManager.vpnIpInfo
            IpContext.AD -> SSLogIpManager.adVpnIpInfo
            IpContext.DEFAULT -> SSLogIpManager.vpnIpInfo
        }
    }

    /**
     * An uppercase random UUID, used for both event ids and session ids.
     */
    private fun newEventId(): String {
        return UUID.randomUUID().toString().uppercase(Locale.US)
    }
}
