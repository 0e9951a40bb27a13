package com.calrifen.sslog.model.ad

/**
 * Holds per-scene ad state in AdSceneState. Its enum fields default to each enum's first declared
 * constant, so reordering AdOpportunityTriggerType, AdFormat or AdRequestType changes the starting
 * values. Timestamps use 0L and ids use empty strings for "not set". opportunityId is the only
 * val, so moving to a new opportunity needs a new instance, for example a copy(), while other
 * fields update in place.
 */
class SSAdLogManager {

    // Keeps the per-scene ad request, load, show and impression bookkeeping.
    private data class AdSceneState(
        val opportunityId: String = "",
        var triggerType: AdOpportunityTriggerType = AdOpportunityTriggerType.values().first(),
        var placement: AdFormat = AdFormat.values().first(),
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
        var requestType: AdRequestType = AdRequestType.values().first(),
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
        var isPreload: Boolean = false,
        var nextLoadIsPreload: Boolean = false,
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
        var requestFailureStage: AdLoadFailureStage? = null
    )
}
