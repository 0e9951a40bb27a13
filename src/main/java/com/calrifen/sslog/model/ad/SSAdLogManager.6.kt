package com.calrifen.sslog.model.ad

import java.util.Locale
import java.util.UUID

object SSAdLogManager {

    private fun isValidIpAddress(value: String): Boolean {
        // IPv4 and IPv6 simple validation.
        val ipv4Regex =
            Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")
        val ipv6Regex = Regex("^[0-9A-Fa-f:]+$")
        // IPv6 needs at least one colon, so a bare hex string such as "abc" or "1234" is rejected
        // by both checks.
        return ipv4Regex.matches(value) || (value.contains(':') && ipv6Regex.matches(value))
    }

    private fun normalizeBlockedReason(value: String?): String {
        return normalizeEnum(value, BlockedReason.entries, BlockedReason.UNKNOWN)
    }

    private fun normalizeMissReason(value: String?): String {
        return normalizeEnum(value, MissReason.entries, MissReason.EMPTY)
    }

    private fun normalizeDiscardReason(value: String?): String {
        return normalizeEnum(value, DiscardReason.entries, DiscardReason.STRATEGY_CHANGED)
    }

    private fun normalizeRefillReason(value: String?): String {
        return normalizeEnum(value, RefillReason.entries, RefillReason.UNKNOWN)
    }

    private fun normalizePresentationContextState(value: String?): String {
        return normalizeEnum(value, PresentationContextState.entries, PresentationContextState.UNKNOWN)
    }

    private fun normalizeTriggerType(value: String?): String {
        return value?.trim()?.takeIf { it.isNotBlank() } ?: "unknown"
    }

    private fun normalizeEnum(
        value: String?,
        allowed: Iterable<AdLogEnumValue>,
        fallback: AdLogEnumValue
    ): String {
        // Locale.US keeps lowercasing the same on every device locale, so matching is exact after
        // trim and case folding.
        val normalized = value?.trim()?.lowercase(Locale.US).orEmpty()
        // Any value not listed returns the fallback's value instead of failing.
        return allowed.firstOrNull { it.value == normalized }?.value ?: fallback.value
    }

    private fun durationSince(startAtMs: Long): Long {
        return safeDiff(startAtMs, System.currentTimeMillis())
    }

    private fun truncate(value: String?, maxLength: Int = 200): String {
        // Trimming happens before the length check, so trailing spaces don't count toward the
        // limit.
        val normalized = value.orEmpty().trim()
        return if (normalized.length <= maxLength) normalized else normalized.substring(0, maxLength)
    }

    private fun resolveRequestType(isPreload: Boolean, refillReason: RefillReason?): AdRequestType {
        return when {
            // A refill reason outranks the preload flag, so a preload carrying a refill reason
            // counts as CACHE_REFILL.
            refillReason != null -> AdRequestType.CACHE_REFILL
            isPreload -> AdRequestType.SPLASH_PRELOAD
            else -> AdRequestType.ON_DEMAND
        }
    }

    private fun prefixedId(prefix: String): String {
        return "ss_${prefix}_${UUID.randomUUID()}"
    }

    private fun safeDiff(startAtMs: Long, endAtMs: Long): Long {
        // An unset (0) time or a clock that went backwards gives 0, never a negative value. Start
        // 1000 and end 1500 give 500, while end 900 gives 0.
        return if (startAtMs > 0L && endAtMs > 0L && endAtMs >= startAtMs) {
            endAtMs - startAtMs
        } else 0L
    }

    private data class AdSceneSnapshot(
        val opportunityId: String = "",
        val triggerType: AdOpportunityTriggerType = AdOpportunityTriggerType.OTHER,
        val placement: AdFormat = AdFormat.UNKNOWN,
        val decisionId: String = "",
        val requestId: String = "",
        val adInstanceId: String = "",
        val vpnSessionId: String = "",
        val connectionId: String = "",
        val requestType: AdRequestType = AdRequestType.SPLASH_PRELOAD,
        val refillReason: RefillReason? = null,
        val responseId: String = "",
        val mediationAdapter: String = "",
        val adSource: String = "",
        val vpnActive: Boolean? = null,
        val isPreload: Boolean = true,
        val requestStartedAtMs: Long = 0L,
        val loadedAtMs: Long = 0L,
        val showAttemptAtMs: Long = 0L,
        val showStartedAtMs: Long = 0L,
        val impressionAtMs: Long = 0L,
        val estimatedExpireAtMs: Long = 0L,
        val probeId: String = "",
        val adNodeRoute: AdNodeRoute? = null,
        val networkDiagnosis: AdNetworkDiagnosis? = null,
        val failureStage: AdLoadFailureStage? = null,
    )

    private data class AdCacheTakeSnapshot(
        val snapshot: AdSceneSnapshot,
        val shouldEmitCacheHit: Boolean,
    )

    fun clearVpnSessionContext() {
    }

    fun trackCacheDiscard(
        sceneType: Any,
        discardReason: DiscardReason,
    ) {
    }

    fun trackBannerVisible(
        requestId: String,
        isVisible: Boolean,
        visibilityReason: String?,
        visibleDurationMs: Long?,
    ) {
    }
}
