package com.calrifen.sslog.model.ad

/**
 * Ad scene state is kept in AdSceneState. Alongside the request and load fields it holds a second
 * set with the "showing" prefix (ids, adapter, source and timestamps), so one scene can hold a
 * newer request's values and the ones for the ad on screen at the same time. Only placement,
 * triggerType and requestType have no default and must be given on creation.
 */
class SSAdLogManager {

    // Everything tracked for one ad scene, from the request through the load to the show.
    private data class AdSceneState(
        var opportunityId: String = "",
        var triggerType: AdOpportunityTriggerType,
        var placement: AdFormat,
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
        var requestType: AdRequestType,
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
        var requestFailureStage: AdLoadFailureStage? = null,
    )

    companion object
}
