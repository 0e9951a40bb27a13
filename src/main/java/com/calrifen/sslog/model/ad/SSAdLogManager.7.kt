package com.calrifen.sslog.model.ad

/**
 * Kotlin object, so there is a single instance per process. AdSceneState holds its scene values as
 * vars with defaults (empty strings, 0L timestamps, null where a value is unknown), so a blank
 * state needs no arguments; 0L and empty strings therefore also mean "not set yet".
 * AdSceneSnapshot repeats a subset of these as vals, so its fields cannot be reassigned after it
 * is built. AdSceneState is a data class with vars, so its equals and hashCode change whenever a
 * field is written; it must not be used as a key in hash-based collections.
 */
object SSAdLogManager {

    // Immutable view of one ad scene's identifiers and timestamps.
    private data class AdSceneSnapshot(
        val opportunityId: String,
        val triggerType: AdOpportunityTriggerType,
        val placement: AdFormat,
        val decisionId: String,
        val requestId: String,
        val adInstanceId: String,
        val vpnSessionId: String,
        val connectionId: String,
        val requestType: AdRequestType,
        val refillReason: RefillReason?,
        val responseId: String,
        val mediationAdapter: String,
        val adSource: String,
        val vpnActive: Boolean?,
        val isPreload: Boolean,
        val requestStartedAtMs: Long,
        val loadedAtMs: Long,
        val showAttemptAtMs: Long,
        val showStartedAtMs: Long,
        val impressionAtMs: Long,
        val estimatedExpireAtMs: Long,
        val probeId: String,
        val adNodeRoute: AdNodeRoute?,
        val networkDiagnosis: AdNetworkDiagnosis?,
        val failureStage: AdLoadFailureStage?,
    )

    // Mutable scene state; the showing* fields describe the ad currently being shown.
    private data class AdSceneState(
        var opportunityId: String = "",
        var triggerType: AdOpportunityTriggerType = AdOpportunityTriggerType.OTHER,
        var placement: AdFormat = AdFormat.UNKNOWN,
        var decisionId: String = "",
        var policyVersion: String = "",
        var frequencyCurrent: Int? = null,
        var frequencyLimit: Int? = null,
        var requestId: String = "",
        var adInstanceId: String = "",
        var vpnSessionId: String = "",
        var connectionId: String = "",
        var requestVpnSessionId: String = "",
        var loadedAdVpnSessionId: String = "",
        var requestType: AdRequestType = AdRequestType.SPLASH_PRELOAD,
        var refillReason: RefillReason? = null,
        var pendingRefillReason: RefillReason? = null,
        var showingOpportunityId: String = "",
        var showingRequestId: String = "",
        var showingAdInstanceId: String = "",
        var showingVpnSessionId: String = "",
        var adUnitId: String = "",
        var responseId: String = "",
        var mediationAdapter: String = "",
        var adSource: String = "",
        var showingMediationAdapter: String = "",
        var showingAdSource: String = "",
        var showingVpnActive: Boolean? = null,
        var showingRequestStartedAtMs: Long = 0L,
        var showingLoadedAtMs: Long = 0L,
        var showingShowAttemptAtMs: Long = 0L,
        var showingShowStartedAtMs: Long = 0L,
        var retryIndex: Int = 0,
        var isPreload: Boolean = true,
        var nextLoadIsPreload: Boolean = true,
        var requestStartedAtMs: Long = 0L,
        var loadedAtMs: Long = 0L,
        var showAttemptAtMs: Long = 0L,
        var showStartedAtMs: Long = 0L,
        var impressionAtMs: Long = 0L,
        var estimatedExpireAtMs: Long = 0L,
        var cacheHitReportedOpportunityId: String = "",
        var cacheExpiredReported: Boolean = false,
        var requestProbeId: String = "",
        var requestAdNodeRoute: AdNodeRoute? = null,
        var requestNetworkDiagnosis: AdNetworkDiagnosis? = null,
        var requestFailureStage: AdLoadFailureStage? = null,
    )
}
