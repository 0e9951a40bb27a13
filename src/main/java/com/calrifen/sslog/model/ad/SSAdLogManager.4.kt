package com.calrifen.sslog.model.ad

import com.calrifen.sslog.AdFlowTelemetry
import com.calrifen.sslog.SSLogRuntime

class SSAdLogManager {
    private var lastAdNodeRoute: AdNodeRoute? = null
    private var lastFailureStage: AdLoadFailureStage? = null
    private var lastNetworkDiagnosis: AdNetworkDiagnosis? = null
    @Volatile private var sdkInitStarted = false
    @Volatile private var sdkInitStartedAtMs = 0L
    private val stateLock = Any()
    private val sceneStates = mutableMapOf<String, AdSceneState>()
    private var lastProbeId: String = ""

    // Fills in the current VPN session and connection ids when the caller passed none.
    private fun emitAdEvent(eventName: String, params: Map<String, Any?>) {
        val explicitVpnSessionId = params["vpn_session_id"]?.toString()?.trim().orEmpty()
        val vpnSessionId = explicitVpnSessionId.ifBlank { currentAdVpnSessionId() }
        val enriched = if (vpnSessionId.isNotBlank()) {
            // A non-blank id passed by the caller is written back trimmed. A blank or
            // whitespace-only id is replaced by the current one.
            params + ("vpn_session_id" to vpnSessionId)
        } else {
            params
        }
        val explicitConnectionId = enriched["connection_id"]?.toString()?.trim().orEmpty()
        val connectionId = explicitConnectionId.ifBlank { currentAdConnectionId() }
        val withConnection = if (connectionId.isNotBlank()) {
            enriched + ("connection_id" to connectionId)
        } else {
            enriched
        }
        AdFlowTelemetry.emitEvent(eventName, withConnection)
    }

    private fun Map<String, Any?>.withVpnSession(snapshot: AdSceneSnapshot): Map<String, Any?> {
        return if (snapshot.vpnSessionId.isBlank()) {
            this
        } else {
            // A key that is already present, even one mapped to null, is never overwritten.
            if (containsKey("vpn_session_id")) {
                this
            } else {
                this + ("vpn_session_id" to snapshot.vpnSessionId)
            }
        }
    }

    private fun Map<String, Any?>.withVpnDisplayContext(snapshot: AdSceneSnapshot): Map<String, Any?> {
        val withSession = withVpnSession(snapshot)
        // vpn_active is added only when it is known, and only if the caller has not set it.
        return if (snapshot.vpnActive == null || withSession.containsKey("vpn_active")) {
            withSession
        } else {
            withSession + ("vpn_active" to snapshot.vpnActive)
        }
    }

    /**
     * This counts scenes whose ad has loaded but has had no impression yet.
     */
    internal fun pendingAdCount(): Int = synchronized(stateLock) {
        sceneStates.values.count { state ->
            state.requestId.isNotBlank() && state.adInstanceId.isNotBlank() && state.impressionAtMs <= 0L
        }
    }

    fun remoteConfigBlockedReason(type: Any): BlockedReason? {
        // With no environment provider, every scene counts as enabled.
        val enabled = SSLogRuntime.environmentProvider?.isAdSceneEnabled(type) ?: true
        return if (enabled) null else BlockedReason.REMOTE_CONFIG_DISABLED
    }

    private fun beginAdSdkInitState() {
        // Only the first call records a start time; later calls leave it unchanged.
        if (!sdkInitStarted) {
            sdkInitStarted = true
            sdkInitStartedAtMs = System.currentTimeMillis()
        }
    }

    private fun updateAdEligibilityState(
        sceneType: Any,
        placement: AdFormat?,
        decisionId: String?,
        policyVersion: String?,
        frequencyCurrent: Int?,
        frequencyLimit: Int?
    ): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        state.refreshVpnSessionContext()
        state.placement = placement
        // A null decision or policy clears the previous value. A blank decision passed to
        // beginAdOpportunityState keeps it.
        state.decisionId = decisionId.orEmpty()
        state.policyVersion = policyVersion.orEmpty()
        state.frequencyCurrent = frequencyCurrent
        state.frequencyLimit = frequencyLimit
        state.snapshot()
    }

    private fun beginAdOpportunityState(
        sceneType: Any,
        triggerType: AdOpportunityTriggerType,
        placement: AdFormat?,
        decisionId: String?
    ): AdSceneSnapshot {
        // The id and timestamps in these methods are taken before the lock, so waiting for the
        // lock does not shift them.
        val opportunityId = prefixedId("opp")
        return synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.refreshVpnSessionContext()
            state.opportunityId = opportunityId
            state.triggerType = triggerType
            state.placement = placement
            if (!decisionId.isNullOrBlank()) {
                state.decisionId = decisionId
            }
            state.snapshot()
        }
    }

    private fun beginAdRequestState(
        sceneType: Any,
        adUnitId: String?,
        retryIndex: Int,
        requestType: AdRequestType?,
        decisionId: String?,
        vpnSessionId: String?,
        connectionId: String?,
        refillReason: RefillReason?
    ): AdSceneSnapshot {
        val requestId = prefixedId("req")
        val startedAtMs = System.currentTimeMillis()
        return synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.refreshVpnSessionContext(vpnSessionId, connectionId)
            val isRetry = retryIndex > 0
            // A retry keeps the preload flag of the request it repeats. A first attempt uses the
            // flag left by the last cache take or request, which is true after either.
            val resolvedPreload = if (isRetry) {
                state.requestType == AdRequestType.SPLASH_PRELOAD
            } else {
                state.nextLoadIsPreload
            }
            state.isPreload = resolvedPreload
            // An explicit reason wins. A first attempt then uses the reason queued by a cache take
            // (CONSUMED); a retry reuses the reason of the request it repeats.
            val resolvedRefillReason = when {
                refillReason != null -> refillReason
                !isRetry -> state.pendingRefillReason
                else -> state.refillReason
            }
            val resolvedType = when {
                requestType != null -> requestType
                !isRetry -> resolveRequestType(state.isPreload, resolvedRefillReason)
                else -> state.requestType
            }
            // A refill reason is kept only on CACHE_REFILL requests; every other type stores null.
            val normalizedRefillReason = if (resolvedType == AdRequestType.CACHE_REFILL) {
                resolvedRefillReason
            } else {
                null
            }
            // Preload and refill requests belong to no opportunity, so the opportunity, trigger
            // and decision from an earlier on-demand flow are dropped here.
            if (resolvedType != AdRequestType.ON_DEMAND) {
                state.opportunityId = ""
                state.triggerType = AdOpportunityTriggerType.OTHER
                state.decisionId = ""
            }
            state.requestId = requestId
            state.adUnitId = adUnitId
            state.retryIndex = retryIndex
            // The network context at request time is frozen on the state, so later load and expiry
            // events report it even after the VPN session changes.
            state.requestVpnSessionId = state.vpnSessionId
            state.requestProbeId = lastProbeId
            state.requestAdNodeRoute = lastAdNodeRoute
            state.requestNetworkDiagnosis = lastNetworkDiagnosis
            state.requestFailureStage = lastFailureStage
            // An on-demand request keeps its earlier decision id unless a non-blank one is passed.
            if (resolvedType == AdRequestType.ON_DEMAND && !decisionId.isNullOrBlank()) {
                state.decisionId = decisionId
            }
            state.refillReason = normalizedRefillReason
            state.requestType = resolvedType
            state.requestStartedAtMs = startedAtMs
            // Per-load fields are reset, so a new request never carries the instance, timestamps
            // or expiry flag of the previous ad.
            state.adInstanceId = ""
            state.loadedAdVpnSessionId = ""
            state.responseId = ""
            state.mediationAdapter = ""
            state.adSource = ""
            state.loadedAtMs = 0L
            state.showAttemptAtMs = 0L
            state.showStartedAtMs = 0L
            state.impressionAtMs = 0L
            state.cacheExpiredReported = false
            // The queued reason and the preload flag are consumed by this request. The next first
            // attempt is a preload unless a cache take queues another reason.
            state.pendingRefillReason = null
            state.nextLoadIsPreload = true
            state.snapshot()
        }
    }

    private fun markAdLoadSuccessState(
        sceneType: Any,
        responseId: String?,
        mediationAdapter: String?,
        adSource: String?,
        cacheDurationMs: Long
    ): AdSceneSnapshot {
        val loadedAtMs = System.currentTimeMillis()
        return synchronized(stateLock) {
            val state = stateOf(sceneType)
            // A repeated load callback for the same request keeps its instance id. Only a new
            // request clears it.
            if (state.adInstanceId.isBlank()) {
                state.adInstanceId = prefixedId("inst")
            }
            state.responseId = responseId.orEmpty()
            state.mediationAdapter = mediationAdapter.orEmpty()
            state.adSource = adSource.orEmpty()
            state.loadedAtMs = loadedAtMs
            // For example, loaded at 1000 ms with a 3600000 ms cache gives an expiry estimate of
            // 3601000 ms.
            state.estimatedExpireAtMs = loadedAtMs + cacheDurationMs
            state.cacheExpiredReported = false
            // The loaded ad is attributed to the session of its request, or to the current session
            // if none was recorded.
            state.loadedAdVpnSessionId = state.requestVpnSessionId.ifBlank { state.vpnSessionId }
            state.snapshot().withVpnSessionId(state.loadedAdVpnSessionId)
        }
    }

    private fun adStateSnapshot(
        sceneType: Any,
        refreshVpnContext: Boolean = false
    ): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        if (refreshVpnContext) {
            state.refreshVpnSessionContext()
        }
        state.snapshot()
    }

    private fun requestAdStateSnapshot(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        val snapshot = state.snapshot()
        val requestVpnSessionId = state.requestVpnSessionId.ifBlank { state.vpnSessionId }
        snapshot.withVpnSessionId(requestVpnSessionId)
    }

    private fun markAdCacheExpiredState(sceneType: Any): AdSceneSnapshot? = synchronized(stateLock) {
        val state = stateOf(sceneType)
        // Expiry is reported at most once per loaded ad, and never before a request has produced
        // an instance.
        if (state.cacheExpiredReported || state.requestId.isBlank() || state.adInstanceId.isBlank()) {
            return@synchronized null
        }
        state.cacheExpiredReported = true
        val snapshot = state.snapshot()
        val vpnSessionId = state.loadedAdVpnSessionId.ifBlank { state.requestVpnSessionId }
        snapshot.withVpnSessionId(vpnSessionId)
    }

    private fun prepareAdShowState(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        state.prepareShowContext(AdOpportunityTriggerType.OTHER)
        state.snapshot()
    }

    private fun markAdCacheHitState(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        state.prepareShowContext(AdOpportunityTriggerType.OTHER)
        state.cacheHitReportedOpportunityId = state.opportunityId
        state.snapshot()
    }

    private fun takeAdCacheState(sceneType: Any): AdCacheTakeSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        state.prepareShowContext(AdOpportunityTriggerType.OTHER)
        // A cache hit is reported at most once per opportunity. markAdCacheHitState sets the same
        // marker, so both paths share the limit.
        val shouldReportCacheHit = state.requestId.isNotBlank() &&
            state.adInstanceId.isNotBlank() &&
            state.cacheHitReportedOpportunityId != state.opportunityId
        if (shouldReportCacheHit) {
            state.cacheHitReportedOpportunityId = state.opportunityId
        }
        // Taking the cached ad makes the next first-attempt load a preload refill with reason
        // CONSUMED.
        state.nextLoadIsPreload = true
        state.pendingRefillReason = RefillReason.CONSUMED
        AdCacheTakeSnapshot(
            state.snapshot(),
            shouldReportCacheHit
        )
    }

    private fun beginAdShowAttemptState(sceneType: Any): AdSceneSnapshot {
        val showAttemptAtMs = System.currentTimeMillis()
        return synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.showingOpportunityId = state.opportunityId
            state.prepareShowContext(AdOpportunityTriggerType.OTHER)
            state.showingOpportunityId = state.opportunityId
            // These show values are frozen at the attempt, so a refill request started while the
            // ad is on screen does not change what show and impression events report.
            state.showingRequestId = state.requestId
            state.showingAdInstanceId = state.adInstanceId
            state.showingVpnSessionId = state.vpnSessionId
            state.showingAdSource = state.adSource
            state.showingMediationAdapter = state.mediationAdapter
            state.showingVpnActive = SSLogRuntime.environmentProvider?.isVpnActive()
            state.showingRequestStartedAtMs = state.requestStartedAtMs
            state.showingLoadedAtMs = state.loadedAtMs
            state.showingShowAttemptAtMs = showAttemptAtMs
            // The start time is zeroed until markAdShowSuccessState sets it for this attempt.
            state.showingShowStartedAtMs = 0L
            state.showAttemptAtMs = showAttemptAtMs
            state.displaySnapshot().snapshot()
        }
    }

    private fun markAdShowSuccessState(sceneType: Any): AdSceneSnapshot {
        val showStartedAtMs = System.currentTimeMillis()
        return synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.showStartedAtMs = showStartedAtMs
            state.showingShowStartedAtMs = showStartedAtMs
            state.displaySnapshot().snapshot()
        }
    }

    private fun markAdImpressionState(sceneType: Any): AdSceneSnapshot {
        val impressionAtMs = System.currentTimeMillis()
        return synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.impressionAtMs = impressionAtMs
            state.displaySnapshot().snapshot()
        }
    }

    private fun displayAdState(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        stateOf(sceneType).displaySnapshot().snapshot()
    }

    /**
     * Callers must hold stateLock, because sceneStates is a plain map. The ad format is fixed when
     * the scene is first seen.
     */
    private fun stateOf(sceneType: Any): AdSceneState {
        val sceneName = sceneName(sceneType)
        return sceneStates.getOrPut(sceneName) { AdSceneState(adFormat = adFormat(sceneType)) }
    }

    private fun AdSceneState.prepareShowContext(defaultTriggerType: AdOpportunityTriggerType) {
        if (triggerType == AdOpportunityTriggerType.OTHER) {
            triggerType = defaultTriggerType
        }
    }

    private fun AdSceneState.refreshVpnSessionContext(
        explicitVpnSessionId: String? = null,
        explicitConnectionId: String? = null
    ) {
        vpnSessionId = currentAdVpnSessionId(explicitVpnSessionId)
        connectionId = currentAdConnectionId(explicitConnectionId)
    }

    // While an ad is on screen, the values captured at its show attempt take precedence.
    private fun AdSceneState.displaySnapshot(): AdSceneState {
        val snapshot = copy()
        // A blank showing request id means no show attempt has been made, so the plain copy is
        // returned.
        if (showingRequestId.isBlank()) return snapshot
        return snapshot.copy(
            opportunityId = showingOpportunityId.ifBlank { snapshot.opportunityId },
            requestId = showingRequestId,
            adInstanceId = showingAdInstanceId.ifBlank { snapshot.adInstanceId },
            vpnSessionId = showingVpnSessionId.ifBlank { snapshot.vpnSessionId },
            adSource = showingAdSource.ifBlank { snapshot.adSource },
            mediationAdapter = showingMediationAdapter.ifBlank { snapshot.mediationAdapter },
            showingVpnActive = showingVpnActive,
            requestStartedAtMs = showingRequestStartedAtMs,
            loadedAtMs = showingLoadedAtMs,
            showAttemptAtMs = showingShowAttemptAtMs,
            showStartedAtMs = showingShowStartedAtMs
        )
    }
}
