package com.calrifen.sslog.model.ad

import com.calrifen.sslog.SSLogAdTriggerInfo
import com.calrifen.sslog.SSLogIpManager

object SSAdLogManager {

    private val stateLock = Any()

    fun trackEligibility(
        sceneType: Any,
        eligible: Boolean,
        blockedReason: BlockedReason?,
        placement: AdFormat = adFormat(sceneType),
        decisionId: String? = null,
        policyVersion: String? = null,
        frequencyCurrent: Int? = null,
        frequencyLimit: Int? = null
    ) {
        // Only an eligible check passes through updateAdEligibilityState. A blocked check reads a
        // snapshot with the VPN context refreshed and replaces only its placement with the
        // caller's.
        val snapshot = if (eligible) {
            updateAdEligibilityState(
                sceneType,
                placement,
                decisionId,
                policyVersion,
                frequencyCurrent,
                frequencyLimit
            )
        } else {
            adStateSnapshot(sceneType, refreshVpnContext = true).copy(placement = placement)
        }
        // blocked_reason is forced to null for an eligible check even if a reason was passed.
        // ad_format always comes from sceneType, while placement may be a caller override, so the
        // two can differ.
        emitAdEvent(
            "jk_ad_eligibility_check",
            withVpnSession(
                mapOf(
                    "eligible" to eligible,
                    "blocked_reason" to if (eligible) null else blockedReason?.value,
                    "ad_format" to adFormat(sceneType).value,
                    "placement" to snapshot.placement.value,
                    "decision_id" to decisionId,
                    "policy_version" to policyVersion,
                    "frequency_current" to frequencyCurrent,
                    "frequency_limit" to frequencyLimit
                ),
                snapshot
            )
        )
    }

    fun trackShowOpportunity(
        type: Any,
        triggerType: AdOpportunityTriggerType,
        eligible: Boolean = true,
        blockedReason: BlockedReason? = null,
        decisionId: String? = null
    ): String {
        // Delegates with no placement or frequency data and returns the id produced by
        // trackOpportunity.
        return trackOpportunity(
            type,
            triggerType,
            eligible,
            blockedReason,
            decisionId = decisionId
        )
    }

    fun markNextLoadAsOnDemand(sceneType: Any) {
        // The preload flag and refill reason are written together under stateLock, so a reader
        // holding the same lock never sees one without the other. An on-demand load drops any
        // pending refill reason.
        synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.nextLoadIsPreload = false
            state.pendingRefillReason = null
        }
    }

    fun markNextLoadAsCacheRefill(sceneType: Any, refillReason: RefillReason = RefillReason.CONSUMED) {
        // Marks the next load as a cache refill. The reason defaults to CONSUMED when the caller
        // gives none.
        synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.nextLoadIsPreload = true
            state.pendingRefillReason = refillReason
        }
    }

    fun trackRequest(
        sceneType: Any,
        adUnitId: String,
        retryIndex: Int,
        triggerId: String?,
        placement: AdFormat = adFormat(sceneType),
        requestType: AdRequestType? = null,
        decisionId: String? = null,
        vpnSessionId: String? = null,
        connectionId: String? = null,
        refillReason: RefillReason? = null
    ): String {
        // Request state is opened before the trigger lookup, so a request id exists and is
        // returned on both the immediate and the deferred path. The deferred callback uses this
        // captured snapshot, not the state at the time it fires.
        val snapshot = beginAdRequestState(
            sceneType,
            adUnitId,
            retryIndex,
            requestType,
            decisionId,
            vpnSessionId,
            connectionId,
            refillReason
        )
        val currentTrigger = SSLogIpManager.getAdTriggerInfo(triggerId)
        if (currentTrigger != null && !currentTrigger.ipResolved) {
            // The trigger's IP is still resolving; log the request once it is known.
            SSLogIpManager.awaitAdTriggerInfo(triggerId) { resolvedInfo ->
                emitAdRequestEvent(
                    sceneType = sceneType,
                    adUnitId = adUnitId,
                    placement = placement,
                    retryIndex = retryIndex,
                    snapshot = snapshot,
                    triggerInfo = resolvedInfo
                )
            }
            // The request id is returned before the deferred event fires, so later events for this
            // request may be logged ahead of jk_ad_request.
            return snapshot.requestId
        }
        emitAdRequestEvent(
            sceneType = sceneType,
            adUnitId = adUnitId,
            placement = placement,
            retryIndex = retryIndex,
            snapshot = snapshot,
            triggerInfo = currentTrigger
        )
        return snapshot.requestId
    }

    private fun emitAdRequestEvent(
        sceneType: Any,
        adUnitId: String,
        placement: AdFormat,
        retryIndex: Int,
        snapshot: AdSceneSnapshot,
        triggerInfo: SSLogAdTriggerInfo?
    ) {
        // Falls back to "0.0.0.0" when no usable IP is known.
        val ipAfterConnect = triggerInfo?.ipInfo?.ip?.trim()?.takeIf { it.isNotBlank() } ?: "0.0.0.0"
        // logged_at_ms is the request start from the snapshot, not the emit time, so a deferred
        // event still carries the time of the request. selected_dns_provider is read when the
        // event fires, so a deferred event shows the provider at IP resolution, not at request.
        emitAdEvent(
            "jk_ad_request",
            mapOf(
                "opportunity_id" to snapshot.opportunityId,
                "request_id" to snapshot.requestId,
                "ad_format" to adFormat(sceneType).value,
                "ad_unit_id" to adUnitId,
                "placement" to placement.value,
                "ip_after_connect" to ipAfterConnect,
                "ip_after_status" to normalizeIpAfterStatus(ipAfterConnect, triggerInfo),
                "logged_at_ms" to snapshot.requestStartedAtMs,
                "retry_index" to retryIndex,
                "request_type" to snapshot.requestType.value,
                "decision_id" to snapshot.decisionId,
                "vpn_session_id" to snapshot.vpnSessionId,
                "connection_id" to snapshot.connectionId,
                "refill_reason" to snapshot.refillReason?.value,
                "selected_dns_provider" to currentSelectedDnsProvider()?.value,
                "probe_id" to snapshot.probeId
            )
        )
    }

    /**
     * probeId is the same key that jk_ad_request and jk_ad_load_failed carry as probe_id, which
     * links probe results to requests. Nullable inputs are sent as null, not omitted.
     */
    fun trackAdDnsProbeResult(
        probeId: String,
        requestId: String? = null,
        probeTrigger: AdProbeTrigger,
        dnsProvider: AdDnsProvider,
        dnsServer: String,
        probeDomain: String,
        resolveResult: AdDnsResolveResult,
        resolveDurationMs: Long? = null,
        resolvedIpCount: Int? = null,
        resolveErrorType: AdDnsResolveErrorType? = null,
        matchedRoute: String? = null,
        selectedChildOutbound: String? = null
    ) {
        emitAdEvent(
            "jk_ad_dns_probe_result",
            mapOf(
                "probe_id" to probeId,
                "request_id" to requestId,
                "probe_trigger" to probeTrigger.value,
                "dns_provider" to dnsProvider.value,
                "dns_server" to dnsServer,
                "probe_domain" to probeDomain,
                "resolve_result" to resolveResult.value,
                "resolve_duration_ms" to resolveDurationMs,
                "resolved_ip_count" to resolvedIpCount,
                "resolve_error_type" to resolveErrorType?.value,
                "matched_route" to matchedRoute,
                "selected_child_outbound" to selectedChildOutbound
            )
        )
    }

    fun trackAdGoogleHostProbeResult(
        probeId: String,
        probeDomain: String,
        dnsProvider: AdDnsProvider,
        tlsResult: AdHostTlsResult,
        httpStatus: Int? = null,
        tcpResult: AdHostProbeResult? = null,
        tcpDurationMs: Long? = null,
        failureStage: AdHostFailureStage? = null,
        matchedRoute: String? = null,
        serverId: String? = null,
        exitIpHash: String? = null,
        exitIpCountry: String? = null,
        probeRetryIndex: Int? = null,
        routeSwitchWaitMs: Long? = null,
        proxyProvider: String? = null,
        adNodeRoute: AdNodeRoute? = null
    ) {
        emitAdEvent(
            "jk_ad_google_host_probe_result",
            mapOf(
                "probe_id" to probeId,
                "probe_domain" to probeDomain,
                "dns_provider" to dnsProvider.value,
                "tls_result" to tlsResult.value,
                "http_status" to httpStatus,
                "tcp_result" to tcpResult?.value,
                "tcp_duration_ms" to tcpDurationMs,
                "failure_stage" to failureStage?.value,
                "matched_route" to matchedRoute,
                "server_id" to serverId,
                "exit_ip_hash" to exitIpHash,
                "exit_ip_country" to exitIpCountry,
                "probe_retry_index" to probeRetryIndex,
                "route_switch_wait_ms" to routeSwitchWaitMs,
                "proxy_provider" to proxyProvider,
                "ad_node_route" to adNodeRoute?.value
            )
        )
    }

    fun trackLoadSuccess(
        sceneType: Any,
        responseId: String?,
        mediationAdapter: String?,
        adSource: String?,
        cacheDurationMs: Long,
        cachePosition: AdFormat = adFormat(sceneType),
        cacheScope: String = "global"
    ) {
        // Load state is updated first, so both events below read the same snapshot: the same
        // request id, instance id and load times.
        val snapshot = markAdLoadSuccessState(
            sceneType,
            responseId,
            mediationAdapter,
            adSource,
            cacheDurationMs
        )
        emitAdEvent(
            "jk_ad_load_success",
            withVpnSession(
                mapOf(
                    "ad_format" to adFormat(sceneType).value,
                    "placement" to snapshot.placement.value,
                    "request_id" to snapshot.requestId,
                    "ad_instance_id" to snapshot.adInstanceId,
                    "load_duration_ms" to safeDiff(snapshot.requestStartedAtMs, snapshot.loadedAtMs),
                    "response_id" to snapshot.responseId,
                    "mediation_adapter" to snapshot.mediationAdapter,
                    "ad_source" to snapshot.adSource,
                    "estimated_expire_at" to snapshot.estimatedExpireAtMs
                ),
                snapshot
            )
        )
        // cache_size_after is always 1, and ttl_ms repeats the caller's cacheDurationMs unchanged.
        emitAdEvent(
            "jk_ad_cache_put",
            withVpnSession(
                mapOf(
                    "ad_format" to adFormat(sceneType).value,
                    "placement" to snapshot.placement.value,
                    "request_id" to snapshot.requestId,
                    "ad_instance_id" to snapshot.adInstanceId,
                    "cache_scope" to cacheScope,
                    "cache_size_after" to 1,
                    "ttl_ms" to cacheDurationMs
                ),
                snapshot
            )
        )
    }

    fun trackLoadFailed(
        sceneType: Any,
        errorDomain: String?,
        errorCode: String?,
        errorMessage: String?
    ) {
        // Failure is measured from the stored request start to now, since there is no load time to
        // diff against.
        val snapshot = requestAdStateSnapshot(sceneType)
        val networkDiagnosis = mapAdNetworkDiagnosis(errorCode, errorMessage)
        val failureStage = mapAdLoadFailureStage(errorCode, errorMessage)
        // Diagnosis and failure stage already on the snapshot take precedence. The values mapped
        // from the error code and message are used only when those are null. A null error domain
        // or code is sent as an empty string.
        emitAdEvent(
            "jk_ad_load_failed",
            withVpnSession(
                mapOf(
                    "ad_format" to adFormat(sceneType).value,
                    "placement" to snapshot.placement.value,
                    "request_id" to snapshot.requestId,
                    "load_duration_ms" to durationSince(snapshot.requestStartedAtMs),
                    "error_domain" to (errorDomain ?: ""),
                    "error_code" to (errorCode ?: ""),
                    "error_category" to mapAdErrorCategory(errorCode, errorMessage),
                    "error_message" to truncate(errorMessage),
                    "probe_id" to snapshot.probeId,
                    "selected_dns_provider" to currentSelectedDnsProvider()?.value,
                    "selected_dns_server" to currentSelectedDnsServer(),
                    "network_diagnosis" to (snapshot.networkDiagnosis ?: networkDiagnosis).value,
                    "vpn_connected_duration_ms" to currentVpnConnectedDurationMs(),
                    "failure_stage" to (snapshot.failureStage ?: failureStage).value,
                    "ad_node_route" to snapshot.adNodeRoute?.value
                ),
                snapshot
            )
        )
    }

}
