/*
 * Turns an ad's lifecycle into telemetry events and hands each one to AdFlowTelemetry.emitEvent as
 * an event name plus a parameter map. The lifecycle runs from SDK init and consent through
 * opportunity, request, load, cache, show, impression, click, dismissal and revenue. Per-scene
 * state, keyed by the scene type's name, links the events: a request mints a request id, a
 * successful load mints an instance id, and a show attempt freezes copies of both for later
 * display events. VPN, DNS and diagnostic context arrives through the sync methods. Scene state is
 * read and written under one lock, and events are built from immutable snapshots taken inside it.
 */
package com.calrifen.sslog.model.ad

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebView
import com.calrifen.sslog.AdFlowTelemetry
import com.calrifen.sslog.AppUtils
import com.calrifen.sslog.SSLogAdTriggerInfo
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.SSLogIpManager
import com.calrifen.sslog.SSLogRuntime
import java.util.Locale
import java.util.UUID

/**
 * Nothing is static apart from the constants. Each instance keeps its own scene map, init timer
 * and context fields, so ids minted by one instance are only linked to events sent through that
 * same instance.
 */
class SSAdLogManager {
    /**
     * The KEY_ values become the parameter names in emitted maps, and the EVENT_ values become the
     * event names passed to AdFlowTelemetry. Changing any string changes what downstream receivers
     * see.
     */
    companion object {
        const val KEY_PROJECT_CODE: String = "project_code"
        const val KEY_APP_VERSION: String = "app_version"
        const val KEY_SDK_VERSION: String = "sdk_version"
        const val KEY_DECISION_ID: String = "decision_id"
        const val KEY_AD_SOURCE: String = "ad_source"
        const val KEY_AD_FORMAT: String = "ad_format"
        const val KEY_AD_UNIT_ID: String = "ad_unit_id"
        const val KEY_AD_INSTANCE_ID: String = "ad_instance_id"
        const val KEY_ADAPTER_STATUS: String = "adapter_status"
        const val KEY_VPN_SESSION_ID: String = "vpn_session_id"
        const val KEY_CONNECTION_ID: String = "connection_id"
        const val KEY_VPN_CONNECTED_DURATION_MS: String = "vpn_connected_duration_ms"
        const val KEY_CONSENT_STATUS: String = "consent_status"
        const val KEY_PRIVACY_REGION: String = "privacy_region"
        const val KEY_PERSONALIZED_ALLOWED: String = "personalized_allowed"
        const val KEY_FORM_SHOWN: String = "form_shown"
        const val KEY_FORM_RESULT: String = "form_result"
        const val KEY_MEDIATION_ADAPTER: String = "mediation_adapter"
        const val KEY_OPPORTUNITY_ID: String = "opportunity_id"
        const val KEY_REQUEST_ID: String = "request_id"
        const val KEY_RESPONSE_ID: String = "response_id"
        const val KEY_PLACEMENT: String = "placement"
        const val KEY_TRIGGER_TYPE: String = "trigger_type"
        const val KEY_ACTIVITY_STATE: String = "activity_state"
        const val KEY_APP_STATE: String = "app_state"
        const val KEY_PRESENTATION_CONTEXT_STATE: String = "presentation_context_state"
        const val KEY_IS_VISIBLE: String = "is_visible"
        const val KEY_VISIBILITY_REASON: String = "visibility_reason"
        const val KEY_FROM_SCREEN: String = "from_screen"
        const val KEY_TO_SCREEN: String = "to_screen"
        const val KEY_CACHE_AGE_MS: String = "cache_age_ms"
        const val KEY_REFILL_REASON: String = "refill_reason"
        const val KEY_DISCARD_REASON: String = "discard_reason"
        const val KEY_MISS_REASON: String = "miss_reason"
        const val KEY_CACHE_SCOPE: String = "cache_scope"
        const val KEY_CACHE_SIZE_BEFORE: String = "cache_size_before"
        const val KEY_CACHE_SIZE_AFTER: String = "cache_size_after"
        const val KEY_CACHE_POSITION: String = "cache_position"
        const val KEY_TTL_MS: String = "ttl_ms"
        const val KEY_ESTIMATED_EXPIRE_AT: String = "estimated_expire_at"
        const val KEY_ELIGIBLE: String = "eligible"
        const val KEY_POLICY_VERSION: String = "policy_version"
        const val KEY_FREQUENCY_CURRENT: String = "frequency_current"
        const val KEY_FREQUENCY_LIMIT: String = "frequency_limit"
        const val KEY_BLOCKED_REASON: String = "blocked_reason"
        const val KEY_ERROR_DOMAIN: String = "error_domain"
        const val KEY_ERROR_CODE: String = "error_code"
        const val KEY_ERROR_MESSAGE: String = "error_message"
        const val KEY_ERROR_CATEGORY: String = "error_category"
        const val KEY_ERROR_STAGE: String = "error_stage"
        const val KEY_RETRY_INDEX: String = "retry_index"
        const val KEY_REQUEST_TYPE: String = "request_type"
        const val KEY_LOAD_DURATION_MS: String = "load_duration_ms"
        const val KEY_INIT_DURATION_MS: String = "init_duration_ms"
        const val KEY_REQUEST_TO_IMPRESSION_MS: String = "request_to_impression_ms"
        const val KEY_SHOW_TO_IMPRESSION_MS: String = "show_to_impression_ms"
        const val KEY_LOADED_TO_SHOW_MS: String = "loaded_to_show_ms"
        const val KEY_LOADED_TO_BLOCK_MS: String = "loaded_to_block_ms"
        const val KEY_SHOW_DURATION_MS: String = "show_duration_ms"
        const val KEY_VISIBLE_DURATION_MS: String = "visible_duration_ms"
        const val KEY_PRECISION_TYPE: String = "precision_type"
        const val KEY_REWARD_TYPE: String = "reward_type"
        const val KEY_REWARD_AMOUNT: String = "reward_amount"
        const val KEY_VALUE_MICROS: String = "value_micros"
        const val KEY_CURRENCY_CODE: String = "currency_code"
        const val KEY_NETWORK_TYPE: String = "network_type"
        const val KEY_PROXY_REGION: String = "proxy_region"
        const val KEY_PROXY_PROVIDER: String = "proxy_provider"
        const val KEY_SERVER_ID: String = "server_id"
        const val KEY_PROXY_ID: String = "proxy_id"
        const val KEY_PROBE_ID: String = "probe_id"
        const val KEY_DNS_PROVIDER: String = "dns_provider"
        const val KEY_DNS_SERVER: String = "dns_server"
        const val KEY_DNS_STRATEGY_VERSION: String = "dns_strategy_version"
        const val KEY_RESULT_STATUS: String = "result_status"
        const val KEY_HTTP_STATUS: String = "http_status"
        const val KEY_PROXY_PLAN_TYPE: String = "proxy_plan_type"
        const val KEY_EXIT_IP_HASH: String = "exit_ip_hash"
        const val KEY_EXIT_IP_COUNTRY: String = "exit_ip_country"
        const val KEY_EXIT_IP_ASN: String = "exit_ip_asn"
        const val KEY_IP_AFTER_CONNECT: String = "ip_after_connect"
        const val KEY_IP_AFTER_STATUS: String = "ip_after_status"
        const val KEY_CONNECT_RESULT: String = "connect_result"
        const val KEY_CONNECT_ERROR_TYPE: String = "connect_error_type"
        const val KEY_CONNECT_DURATION_MS: String = "connect_duration_ms"
        const val KEY_PROBE_TRIGGER: String = "probe_trigger"
        const val KEY_PROBE_DOMAIN: String = "probe_domain"
        const val KEY_PROBE_RETRY_INDEX: String = "probe_retry_index"
        const val KEY_RESOLVE_RESULT: String = "resolve_result"
        const val KEY_RESOLVED_IP_COUNT: String = "resolved_ip_count"
        const val KEY_RESOLVE_DURATION_MS: String = "resolve_duration_ms"
        const val KEY_TCP_TARGET_HOST: String = "tcp_target_host"
        const val KEY_TCP_TARGET_PORT: String = "tcp_target_port"
        const val KEY_TCP_RESULT: String = "tcp_result"
        const val KEY_TCP_DURATION_MS: String = "tcp_duration_ms"
        const val KEY_TLS_RESULT: String = "tls_result"
        const val KEY_TLS_DURATION_MS: String = "tls_duration_ms"
        const val KEY_HTTPS_RESULT: String = "https_result"
        const val KEY_HTTPS_DURATION_MS: String = "https_duration_ms"
        const val KEY_SELECTED_DNS_PROVIDER: String = "selected_dns_provider"
        const val KEY_SELECTED_DNS_SERVER: String = "selected_dns_server"
        const val KEY_RESOLVE_ERROR_TYPE: String = "resolve_error_type"
        const val KEY_TCP_ERROR_CODE: String = "tcp_error_code"
        const val KEY_SELECTED_CHILD_OUTBOUND: String = "selected_child_outbound"
        const val KEY_AD_NODE_ROUTE: String = "ad_node_route"
        const val KEY_ROUTE_SWITCH_WAIT_MS: String = "route_switch_wait_ms"
        const val KEY_FAILURE_STAGE: String = "failure_stage"
        const val KEY_NETWORK_DIAGNOSIS: String = "network_diagnosis"
        const val KEY_MATCHED_ROUTE: String = "matched_route"
        const val KEY_WEBVIEW_PACKAGE: String = "webview_package"
        const val KEY_WEBVIEW_VERSION: String = "webview_version"
        const val KEY_CHROME_VERSION: String = "chrome_version"
        const val KEY_GOOGLE_PLAY_SERVICES_AVAILABLE: String = "google_play_services_available"
        const val KEY_GOOGLE_PLAY_SERVICES_VERSION: String = "google_play_services_version"
        const val KEY_ANDROID_VERSION: String = "android_version"
        const val KEY_DEVICE_MODEL: String = "device_model"
        const val KEY_IS_LOW_RAM_DEVICE: String = "is_low_ram_device"
        const val KEY_AVAILABLE_MEMORY_MB: String = "available_memory_mb"
        const val KEY_TOTAL_MEMORY_MB: String = "total_memory_mb"
        /**
         * Written as ip_after_connect when the trigger info has no non-blank IP. This value would
         * pass the IPv4 pattern in isValidIpAddress, so normalizeIpAfterStatus tests for it first
         * and reports UNKNOWN instead of SUCCESS.
         */
        private const val UNKNOWN_IP: String = "0.0.0.0"
        const val EVENT_AD_ENVIRONMENT_CHECK: String = "ad_environment_check"

        const val EVENT_AD_SDK_INIT_START: String = "jk_ad_sdk_init_start"

        const val EVENT_AD_SDK_INIT_SUCCESS: String = "jk_ad_sdk_init_success"

        const val EVENT_AD_SDK_INIT_FAILED: String = "jk_ad_sdk_init_failed"

        const val EVENT_CONSENT_RESULT: String = "jk_consent_result"

        const val EVENT_AD_OPPORTUNITY: String = "jk_ad_opportunity"

        /**
         * Emitted unconditionally by trackCacheHit, and by trackCacheTake only when no hit has
         * been recorded yet for the current opportunity id.
         */
        const val EVENT_AD_CACHE_HIT: String = "jk_ad_cache_hit"

        const val EVENT_AD_CACHE_MISS: String = "jk_ad_cache_miss"

        const val EVENT_AD_CACHE_PUT: String = "jk_ad_cache_put"

        const val EVENT_AD_CACHE_TAKE: String = "jk_ad_cache_take"

        const val EVENT_AD_CACHE_EXPIRED: String = "jk_ad_cache_expired"

        const val EVENT_AD_ELIGIBILITY_CHECK: String = "jk_ad_eligibility_check"

        /**
         * May be emitted after trackRequest has already returned, when the trigger's IP is still
         * being resolved.
         */
        const val EVENT_AD_REQUEST: String = "jk_ad_request"

        /**
         * Always followed by EVENT_AD_CACHE_PUT from the same trackLoadSuccess call, and both
         * carry the same request and instance ids.
         */
        const val EVENT_AD_LOAD_SUCCESS: String = "jk_ad_load_success"

        const val EVENT_AD_LOAD_FAILED: String = "jk_ad_load_failed"

        const val EVENT_AD_DNS_PROBE_RESULT: String = "jk_ad_dns_probe_result"

        /**
         * Emitted only when the error message passes isJavascriptEngineError; for any other
         * message trackJavascriptEngineError sends nothing.
         */
        const val EVENT_AD_JAVASCRIPT_ENGINE_ERROR: String = "jk_ad_javascript_engine_error"

        const val EVENT_AD_GOOGLE_HOST_PROBE_RESULT: String = "jk_ad_google_host_probe_result"

        const val EVENT_AD_SHOW_BLOCKED: String = "jk_ad_show_blocked"

        const val EVENT_AD_SHOW_ATTEMPT: String = "jk_ad_show_attempt"

        const val EVENT_AD_SHOW_FAILED: String = "jk_ad_show_failed"

        const val EVENT_AD_SHOW_SUCCESS: String = "jk_ad_show_success"

        const val EVENT_AD_IMPRESSION: String = "jk_ad_impression"

        const val EVENT_AD_CLICK: String = "jk_ad_click"

        const val EVENT_AD_DISMISSED: String = "jk_ad_dismissed"

        const val EVENT_AD_REWARD_EARNED: String = "jk_ad_reward_earned"

        const val EVENT_AD_PAID_EVENT: String = "jk_ad_paid_event"
        private const val TRIGGER_TYPE_UNKNOWN = "unknown"
    }

    /**
     * Guards sceneStates and the non-volatile context fields below. The map is not thread-safe, so
     * every read and write of it should hold this lock.
     *
     * Guards the selected DNS provider, server and strategy version for reads from other threads.
     */
    private val stateLock = Any()

    /**
     * Becomes true on the first trackSdkInitStart and is never reset here, so later starts do not
     * move the start timestamp.
     */
    @Volatile
    private var sdkInitStarted = false

    /**
     * Stays 0L until the first start. safeDiff turns a 0L start into 0, so trackSdkInitSuccess or
     * trackSdkInitFailed called before any start reports an init_duration_ms of 0.
     */
    @Volatile
    private var sdkInitStartedAtMs: Long = 0L

    /**
     * An empty value means no session has been synced yet or clearVpnSessionContext ran.
     * syncVpnSessionContext never writes a blank value here.
     */
    private var lastKnownVpnSessionId: String = ""

    /**
     * Fallback connection id, used when SSLogApi.vpn has no current session. syncVpnSessionContext
     * writes it only with a non-blank value, and clearVpnSessionContext empties it.
     */
    private var lastKnownConnectionId: String = ""

    /**
     * Null means no provider is selected. It is read under stateLock when each event is built, so
     * request and load-failure events carry the provider current at emit time, not the one current
     * when the request began.
     */
    private var selectedDnsProvider: AdDnsProvider? = null

    /**
     * Stored trimmed; an empty string means no server is known, and load-failure events then
     * report an empty selected_dns_server.
     */
    private var selectedDnsServer: String = ""

    private var dnsStrategyVersion: String = ""

    /**
     * The last non-blank probe id from syncAdDiagnosticsContext. Each new request copies it into
     * the scene's requestProbeId, so a later probe does not change the id reported for an earlier
     * request.
     */
    private var lastProbeId: String = ""

    /**
     * Like the probe id, this is copied into each new request. A null argument to
     * syncAdDiagnosticsContext leaves the old route in place, and nothing here resets it to null.
     */
    private var lastAdNodeRoute: AdNodeRoute? = null

    /**
     * Copied into requestNetworkDiagnosis at request time. trackLoadFailed prefers that copy over
     * the diagnosis derived from the error text.
     */
    private var lastNetworkDiagnosis: AdNetworkDiagnosis? = null

    /**
     * Copied into requestFailureStage at request time. In trackLoadFailed it takes precedence over
     * the stage derived from the error text.
     */
    private var lastFailureStage: AdLoadFailureStage? = null

    /**
     * Entries are created lazily by stateOf and never removed here, so the map holds at most one
     * entry per distinct scene name seen. Every access must hold stateLock.
     */
    private val sceneStates: MutableMap<String, AdSceneState> = mutableMapOf()

    // Enums are matched by name; other types by the last segment of their string form.
    fun mapAdLogType(type: Any): AdLogType =
        when ((type as? Enum<*>)?.name ?: type.toString().substringAfterLast('.')) {
            "INTERS" -> AdLogType.INTERS
            "NATIVE" -> AdLogType.NATIVE
            "OPEN" -> AdLogType.OPEN
            else -> AdLogType.INTERS
        }
    /**
     * Call this before trackSdkInitSuccess or trackSdkInitFailed so their durations have a start.
     * Only the first call starts the timer. The event carries the consent value and the current
     * transport, for example "wifi" or "none".
     */
    fun trackSdkInitStart(context: Context, consentStatus: ConsentStatus) {
        beginAdSdkInitState()
        emitAdEvent(
            EVENT_AD_SDK_INIT_START,
            mapOf(
                KEY_CONSENT_STATUS to consentStatus.value,
                KEY_NETWORK_TYPE to resolveNetworkType(context)
            )
        )
    }

    /**
     * The init duration runs from the first start to now, so when init is retried after a failure
     * it covers every attempt since the first start.
     */
    fun trackSdkInitSuccess(sdkVersion: String, adapterStatusSummary: String) {
        emitAdEvent(
            EVENT_AD_SDK_INIT_SUCCESS,
            mapOf(
                KEY_INIT_DURATION_MS to durationSince(sdkInitStartedAtMs),
                KEY_SDK_VERSION to sdkVersion,
                KEY_ADAPTER_STATUS to adapterStatusSummary
            )
        )
    }

    /**
     * The error message is trimmed and cut to 200 characters by truncate, and a null or blank
     * message becomes an empty string.
     */
    fun trackSdkInitFailed(errorCode: String, errorMessage: String) {
        emitAdEvent(
            EVENT_AD_SDK_INIT_FAILED,
            mapOf(
                KEY_INIT_DURATION_MS to durationSince(sdkInitStartedAtMs),
                KEY_ERROR_CODE to errorCode,
                KEY_ERROR_MESSAGE to truncate(errorMessage)
            )
        )
    }

    fun trackConsentResult(
        consentStatus: ConsentStatus,
        privacyRegion: PrivacyRegion,
        personalizedAllowed: Boolean,
        formShown: Boolean,
        formResult: ConsentFormResult
    ) {
        // Each enum-like argument contributes its value string, and the booleans are passed
        // through as they are. No scene state is touched, although emitAdEvent still adds the
        // current VPN ids.
        emitAdEvent(
            EVENT_CONSENT_RESULT,
            mapOf(
                KEY_CONSENT_STATUS to consentStatus.value,
                KEY_PRIVACY_REGION to privacyRegion.value,
                KEY_PERSONALIZED_ALLOWED to personalizedAllowed,
                KEY_FORM_SHOWN to formShown,
                KEY_FORM_RESULT to formResult.value
            )
        )
    }

    /**
     * A pure pass-through: unlike trackJavascriptEngineError, it gathers no device data itself and
     * reads no scene state.
     */
    fun trackEnvironmentCheck(
        appVersion: String,
        webViewPackage: String,
        webViewVersion: String,
        chromeVersion: String,
        googlePlayServicesAvailable: Boolean,
        googlePlayServicesVersion: String,
        androidVersion: String,
        deviceModel: String,
        isLowRamDevice: Boolean,
        availableMemoryMb: Long,
        resultStatus: String
    ) {
        emitAdEvent(
            EVENT_AD_ENVIRONMENT_CHECK,
            mapOf(
                KEY_APP_VERSION to appVersion,
                KEY_WEBVIEW_PACKAGE to webViewPackage,
                KEY_WEBVIEW_VERSION to webViewVersion,
                KEY_CHROME_VERSION to chromeVersion,
                KEY_GOOGLE_PLAY_SERVICES_AVAILABLE to googlePlayServicesAvailable,
                KEY_GOOGLE_PLAY_SERVICES_VERSION to googlePlayServicesVersion,
                KEY_ANDROID_VERSION to androidVersion,
                KEY_DEVICE_MODEL to deviceModel,
                KEY_IS_LOW_RAM_DEVICE to isLowRamDevice,
                KEY_AVAILABLE_MEMORY_MB to availableMemoryMb,
                KEY_RESULT_STATUS to resultStatus
            )
        )
    }

    /**
     * Uppercased with Locale.US so the text does not depend on the device locale. The id is not
     * stored anywhere until a caller passes it to trackEligibility, trackShowOpportunity or
     * trackRequest.
     */
    fun newDecisionId(): String = UUID.randomUUID().toString().uppercase(Locale.US)

    fun syncDnsStrategyContext(
        provider: AdDnsProvider?,
        server: String?,
        strategyVersion: String?
    ) {
        // A null provider clears the selection, and a null or whitespace-only server or version is
        // stored as an empty string.
        synchronized(stateLock) {
            selectedDnsProvider = provider
            selectedDnsServer = server.orEmpty().trim()
            dnsStrategyVersion = strategyVersion.orEmpty().trim()
        }
    }

    /**
     * A null or blank session id makes the whole call a no-op, even when a connection id is
     * supplied. A blank connection id keeps the previously known one.
     */
    fun syncVpnSessionContext(vpnSessionId: String?, connectionId: String? = null) {
        val normalizedSessionId = vpnSessionId.orEmpty().trim()
        if (normalizedSessionId.isBlank()) return
        val normalizedConnectionId = connectionId.orEmpty().trim()
        synchronized(stateLock) {
            lastKnownVpnSessionId = normalizedSessionId
            if (normalizedConnectionId.isNotBlank()) {
                lastKnownConnectionId = normalizedConnectionId
            }
            // Only the current ids on each existing scene are overwritten. requestVpnSessionId,
            // loadedAdVpnSessionId and showingVpnSessionId stay as they are, so events about
            // earlier requests and the ad on screen keep their original session.
            sceneStates.values.forEach { state ->
                state.vpnSessionId = normalizedSessionId
                if (normalizedConnectionId.isNotBlank()) {
                    state.connectionId = normalizedConnectionId
                }
            }
        }
    }

    fun syncAdDiagnosticsContext(
        probeId: String? = null,
        adNodeRoute: AdNodeRoute? = null,
        networkDiagnosis: AdNetworkDiagnosis? = null,
        failureStage: AdLoadFailureStage? = null
    ) {
        // Merge semantics: a null argument, or a blank probe id, leaves the stored value in place.
        // The values only affect requests started after this call, because beginAdRequestState is
        // where they are copied.
        synchronized(stateLock) {
            probeId?.trim()?.takeIf { it.isNotBlank() }?.let { lastProbeId = it }
            adNodeRoute?.let { lastAdNodeRoute = it }
            networkDiagnosis?.let { lastNetworkDiagnosis = it }
            failureStage?.let { lastFailureStage = it }
        }
    }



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
        // The eligible path stores placement, decision, policy version and frequency on the scene.
        // The ineligible path only refreshes the VPN ids and overrides placement in the returned
        // copy, leaving the stored placement unchanged.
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
        // ad_format is always derived from the scene type, while placement may be caller-supplied.
        // For example, scene INTERS with placement APP_OPEN logs INTERSTITIAL's value as the
        // format and APP_OPEN's value as the placement. blocked_reason is null whenever eligible
        // is true.
        emitAdEvent(
            EVENT_AD_ELIGIBILITY_CHECK,
                mapOf(
                    KEY_ELIGIBLE to eligible,
                    KEY_BLOCKED_REASON to if (eligible) null else blockedReason?.value,
                    KEY_AD_FORMAT to adFormat(sceneType).value,
                    KEY_PLACEMENT to snapshot.placement.value,
                    KEY_DECISION_ID to decisionId,
                    KEY_POLICY_VERSION to policyVersion,
                    KEY_FREQUENCY_CURRENT to frequencyCurrent,
                    KEY_FREQUENCY_LIMIT to frequencyLimit
                ).withVpnSession(snapshot)
        )
    }

    /**
     * Returns the new opportunity id. The scene also keeps that id as its current opportunity
     * until a request other than ON_DEMAND clears it.
     */
    fun trackShowOpportunity(
        type: Any,
        triggerType: AdOpportunityTriggerType,
        eligible: Boolean = true,
        blockedReason: BlockedReason? = null,
        decisionId: String? = null
    ): String {
        return trackOpportunity(
            type,
            triggerType,
            eligible,
            blockedReason,
            decisionId = decisionId
        )
    }

    /**
     * Read by the next trackRequest with retryIndex 0. With no explicit requestType or
     * refillReason, that request resolves to ON_DEMAND and keeps the current opportunity and
     * decision.
     */
    fun markNextLoadAsOnDemand(sceneType: Any) {
        synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.nextLoadIsPreload = false
            state.pendingRefillReason = null
        }
    }

    /**
     * Makes the next first-attempt request CACHE_REFILL with this reason, unless the caller passes
     * an explicit requestType. beginAdRequestState then clears the scene's opportunity id.
     */
    fun markNextLoadAsCacheRefill(sceneType: Any, refillReason: RefillReason = RefillReason.CONSUMED) {
        synchronized(stateLock) {
            val state = stateOf(sceneType)
            state.nextLoadIsPreload = true
            state.pendingRefillReason = refillReason
        }
    }

    /**
     * Returns the new request id right away. The scene state is updated synchronously before the
     * method returns, so later load, cache and show events can already refer to this request even
     * if the request event itself is still pending.
     */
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
        // Trigger info is looked up by triggerId. If none is found, the event is emitted
        // immediately with the unknown-IP marker.
        val currentTrigger = SSLogIpManager.getAdTriggerInfo(triggerId)
        // Only a found but unresolved trigger defers the event; a resolved trigger's IP, or the
        // lack of one, is logged at once.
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
            // Returns before the event is sent. The callback reuses the snapshot taken above, so
            // request-time ids are logged even if the scene has moved on, while the DNS provider
            // and VPN fill-in are read when the callback runs.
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

    /**
     * Builds the request event from a prebuilt snapshot, so it can run from the resolution
     * callback as well as inline. Ids and the request start time come from the snapshot, not from
     * the live state.
     */
    private fun emitAdRequestEvent(
        sceneType: Any,
        adUnitId: String,
        placement: AdFormat,
        retryIndex: Int,
        snapshot: AdSceneSnapshot,
        triggerInfo: SSLogAdTriggerInfo?
    ) {
        // Falls back to "0.0.0.0" when no usable IP is known.
        val ipAfterConnect = triggerInfo?.ipInfo?.ip?.trim()?.takeIf { it.isNotBlank() } ?: UNKNOWN_IP
        // The literal key logged_at_ms carries the request start time, not the emission time; the
        // two differ when the event waited for IP resolution.
        emitAdEvent(
            EVENT_AD_REQUEST,
            mapOf(
                KEY_OPPORTUNITY_ID to snapshot.opportunityId,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_AD_UNIT_ID to adUnitId,
                KEY_PLACEMENT to placement.value,
                KEY_IP_AFTER_CONNECT to ipAfterConnect,
                KEY_IP_AFTER_STATUS to normalizeIpAfterStatus(ipAfterConnect, triggerInfo),
                "logged_at_ms" to snapshot.requestStartedAtMs,
                KEY_RETRY_INDEX to retryIndex,
                KEY_REQUEST_TYPE to snapshot.requestType.value,
                KEY_DECISION_ID to snapshot.decisionId,
                KEY_VPN_SESSION_ID to snapshot.vpnSessionId,
                KEY_CONNECTION_ID to snapshot.connectionId,
                KEY_REFILL_REASON to snapshot.refillReason?.value,
                KEY_SELECTED_DNS_PROVIDER to currentSelectedDnsProvider()?.value,
                KEY_PROBE_ID to snapshot.probeId
            )
        )
    }

    /**
     * A direct pass-through that stores nothing. For later requests to carry this probe id,
     * syncAdDiagnosticsContext must also be called with it.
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
            EVENT_AD_DNS_PROBE_RESULT,
            mapOf(
                KEY_PROBE_ID to probeId,
                KEY_REQUEST_ID to requestId,
                KEY_PROBE_TRIGGER to probeTrigger.value,
                KEY_DNS_PROVIDER to dnsProvider.value,
                KEY_DNS_SERVER to dnsServer,
                KEY_PROBE_DOMAIN to probeDomain,
                KEY_RESOLVE_RESULT to resolveResult.value,
                KEY_RESOLVE_DURATION_MS to resolveDurationMs,
                KEY_RESOLVED_IP_COUNT to resolvedIpCount,
                KEY_RESOLVE_ERROR_TYPE to resolveErrorType?.value,
                KEY_MATCHED_ROUTE to matchedRoute,
                KEY_SELECTED_CHILD_OUTBOUND to selectedChildOutbound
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
        // A pass-through of the probe outcome: optional values that are null stay in the map as
        // null rather than being dropped.
        emitAdEvent(
            EVENT_AD_GOOGLE_HOST_PROBE_RESULT,
            mapOf(
                KEY_PROBE_ID to probeId,
                KEY_PROBE_DOMAIN to probeDomain,
                KEY_DNS_PROVIDER to dnsProvider.value,
                KEY_TLS_RESULT to tlsResult.value,
                KEY_HTTP_STATUS to httpStatus,
                KEY_TCP_RESULT to tcpResult?.value,
                KEY_TCP_DURATION_MS to tcpDurationMs,
                KEY_FAILURE_STAGE to failureStage?.value,
                KEY_MATCHED_ROUTE to matchedRoute,
                KEY_SERVER_ID to serverId,
                KEY_EXIT_IP_HASH to exitIpHash,
                KEY_EXIT_IP_COUNTRY to exitIpCountry,
                KEY_PROBE_RETRY_INDEX to probeRetryIndex,
                KEY_ROUTE_SWITCH_WAIT_MS to routeSwitchWaitMs,
                KEY_PROXY_PROVIDER to proxyProvider,
                KEY_AD_NODE_ROUTE to adNodeRoute?.value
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
        // Mints an instance id when the scene has none. Because beginAdRequestState empties that
        // id, each load after a new request gets a fresh one, while a second success without a new
        // request keeps the same id.
        val snapshot = markAdLoadSuccessState(
            sceneType,
            responseId,
            mediationAdapter,
            adSource,
            cacheDurationMs
        )
        // load_duration_ms is loadedAt minus requestStartedAt. For example, a request started at
        // 10,000 ms and loaded at 12,300 ms reports 2,300; with no recorded request start it
        // reports 0.
        emitAdEvent(
            EVENT_AD_LOAD_SUCCESS,
                mapOf(
                    KEY_AD_FORMAT to adFormat(sceneType).value,
                    KEY_PLACEMENT to snapshot.placement.value,
                    KEY_REQUEST_ID to snapshot.requestId,
                    KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                    KEY_LOAD_DURATION_MS to safeDiff(snapshot.requestStartedAtMs, snapshot.loadedAtMs),
                    KEY_RESPONSE_ID to snapshot.responseId,
                    KEY_MEDIATION_ADAPTER to snapshot.mediationAdapter,
                    KEY_AD_SOURCE to snapshot.adSource,
                    KEY_ESTIMATED_EXPIRE_AT to snapshot.estimatedExpireAtMs
                ).withVpnSession(snapshot)
        )
        // cache_size_after is always 1 and ttl_ms equals cacheDurationMs. The cache scope defaults
        // to "global" unless the caller passes another label.
        emitAdEvent(
            EVENT_AD_CACHE_PUT,
                mapOf(
                    KEY_AD_FORMAT to adFormat(sceneType).value,
                    KEY_PLACEMENT to snapshot.placement.value,
                    KEY_REQUEST_ID to snapshot.requestId,
                    KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                    KEY_CACHE_SCOPE to cacheScope,
                    KEY_CACHE_SIZE_AFTER to 1,
                    KEY_TTL_MS to cacheDurationMs
                ).withVpnSession(snapshot)
        )
    }

    fun trackLoadFailed(
        sceneType: Any,
        errorDomain: String?,
        errorCode: String?,
        errorMessage: String?
    ) {
        // Taken with the VPN session stored at request time, so a failure that arrives after a
        // session change is still tied to the session the request ran under.
        val snapshot = requestAdStateSnapshot(sceneType)
        // Derived from the error code and message, but used only when the request snapshot carries
        // no diagnosis from syncAdDiagnosticsContext.
        val networkDiagnosis = mapAdNetworkDiagnosis(errorCode, errorMessage)
        // A text-derived fallback of the same kind: snapshot.failureStage, copied when the request
        // began, wins when it is set.
        val failureStage = mapAdLoadFailureStage(errorCode, errorMessage)
        emitAdEvent(
            EVENT_AD_LOAD_FAILED,
                mapOf(
                    KEY_AD_FORMAT to adFormat(sceneType).value,
                    KEY_PLACEMENT to snapshot.placement.value,
                    KEY_REQUEST_ID to snapshot.requestId,
                    KEY_LOAD_DURATION_MS to durationSince(snapshot.requestStartedAtMs),
                    KEY_ERROR_DOMAIN to (errorDomain ?: ""),
                    KEY_ERROR_CODE to (errorCode ?: ""),
                    KEY_ERROR_CATEGORY to mapAdErrorCategory(errorCode, errorMessage),
                    KEY_ERROR_MESSAGE to truncate(errorMessage),
                    KEY_PROBE_ID to snapshot.probeId,
                    KEY_SELECTED_DNS_PROVIDER to currentSelectedDnsProvider()?.value,
                    KEY_SELECTED_DNS_SERVER to currentSelectedDnsServer(),
                    KEY_NETWORK_DIAGNOSIS to (snapshot.networkDiagnosis ?: networkDiagnosis).value,
                    KEY_VPN_CONNECTED_DURATION_MS to currentVpnConnectedDurationMs(),
                    KEY_FAILURE_STAGE to (snapshot.failureStage ?: failureStage).value,
                    KEY_AD_NODE_ROUTE to snapshot.adNodeRoute?.value
                ).withVpnSession(snapshot)
        )
    }


    fun trackShowFailed(
        sceneType: Any,
        errorDomain: String?,
        errorCode: String?,
        errorMessage: String?,
    ) {
        // Uses the display snapshot, so after a show attempt the ids and timestamps are those of
        // the ad being shown, not of a newer request on the same scene.
        val snapshot = displayAdState(sceneType)
        emitAdEvent(
            EVENT_AD_SHOW_FAILED,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                KEY_ERROR_DOMAIN to errorDomain.orEmpty(),
                KEY_ERROR_CODE to errorCode.orEmpty(),
                KEY_ERROR_MESSAGE to truncate(errorMessage),
            ).withVpnDisplayContext(snapshot),
        )
    }

    fun trackJavascriptEngineError(
        context: Context,
        sceneType: Any,
        errorDomain: String?,
        errorCode: String?,
        errorMessage: String?,
        sdkVersion: String?,
    ) {
        // Any message that isJavascriptEngineError rejects returns here without emitting, even
        // when the same load failure is also reported by trackLoadFailed.
        if (!isJavascriptEngineError(errorMessage)) return

        val appContext = context.applicationContext
        val snapshot = requestAdStateSnapshot(sceneType)
        val packageManager = appContext.packageManager
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the activity service is unavailable, MemoryInfo keeps its zero defaults and both
        // memory values are logged as 0 MB.
        val memoryInfo = ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
        val webViewPackage = currentWebViewPackageName()
        // An empty version string means the lookup failed. It drives both the availability flag
        // (non-blank means available) and the "unknown" version text below.
        val gmsVersion = packageVersion(packageManager, "com.google.android.gms")
        emitAdEvent(
            EVENT_AD_JAVASCRIPT_ENGINE_ERROR,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_LOAD_DURATION_MS to durationSince(snapshot.requestStartedAtMs),
                KEY_ERROR_DOMAIN to errorDomain.orEmpty(),
                KEY_ERROR_CODE to errorCode.orEmpty(),
                KEY_ERROR_CATEGORY to "javascript_engine_unavailable",
                KEY_ERROR_MESSAGE to truncate(errorMessage),
                KEY_FAILURE_STAGE to AdLoadFailureStage.WEBVIEW.value,
                KEY_NETWORK_DIAGNOSIS to AdNetworkDiagnosis.WEBVIEW_ERROR.value,
                KEY_APP_VERSION to AppUtils.getVersionName(appContext),
                KEY_SDK_VERSION to sdkVersion.orEmpty().ifBlank { "unknown" },
                KEY_ANDROID_VERSION to Build.VERSION.RELEASE.orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() },
                KEY_DEVICE_MODEL to "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "unknown" },
                KEY_WEBVIEW_PACKAGE to webViewPackage.ifBlank { "unknown" },
                KEY_WEBVIEW_VERSION to currentWebViewVersion(),
                KEY_CHROME_VERSION to packageVersion(packageManager, "com.android.chrome").ifBlank { "unknown" },
                KEY_GOOGLE_PLAY_SERVICES_AVAILABLE to gmsVersion.isNotBlank(),
                KEY_GOOGLE_PLAY_SERVICES_VERSION to gmsVersion.ifBlank { "unknown" },
                KEY_IS_LOW_RAM_DEVICE to (activityManager?.isLowRamDevice ?: false),
                KEY_AVAILABLE_MEMORY_MB to (memoryInfo.availMem / 1024 / 1024).coerceAtLeast(0L),
                KEY_TOTAL_MEMORY_MB to (memoryInfo.totalMem / 1024 / 1024).coerceAtLeast(0L),
            ).withVpnSession(snapshot),
        )
    }

    fun trackCacheExpired(sceneType: Any) {
        // A null snapshot means there is no loaded ad or its expiry was already reported, and no
        // event is emitted.
        val snapshot = markAdCacheExpiredState(sceneType) ?: return
        emitAdEvent(
            EVENT_AD_CACHE_EXPIRED,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                KEY_CACHE_AGE_MS to durationSince(snapshot.loadedAtMs),
            ).withVpnSession(snapshot),
        )
    }

    fun trackCacheHit(sceneType: Any) {
        // Always emits and records the current opportunity as reported, so a trackCacheTake that
        // follows for the same opportunity does not emit a second hit.
        val snapshot = markAdCacheHitState(sceneType)
        emitAdEvent(
            EVENT_AD_CACHE_HIT,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_OPPORTUNITY_ID to snapshot.opportunityId,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                KEY_CACHE_AGE_MS to durationSince(snapshot.loadedAtMs),
            ).withVpnSession(snapshot),
        )
    }

    fun trackCacheMiss(sceneType: Any, missReason: MissReason) {
        // Loads the scene without changing its request or load fields, so the miss is tied to
        // whatever opportunity is current.
        val snapshot = prepareAdShowState(sceneType)
        emitAdEvent(
            EVENT_AD_CACHE_MISS,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_OPPORTUNITY_ID to snapshot.opportunityId,
                KEY_MISS_REASON to missReason.value,
            ).withVpnSession(snapshot),
        )
    }

    // Only records the refill reason; no event is emitted here.
    fun trackCacheRefill(sceneType: Any, refillReason: RefillReason, cacheSizeBefore: Int) {
        // Only the pending reason is written. nextLoadIsPreload keeps its value, so whether the
        // next request becomes CACHE_REFILL still depends on resolveRequestType seeing this
        // reason.
        synchronized(stateLock) {
            stateOf(sceneType).pendingRefillReason = refillReason
        }
    }

    fun trackCacheTake(sceneType: Any) {
        // Besides building the snapshot, this marks the next first-attempt request as a
        // CACHE_REFILL with reason CONSUMED, so taking an ad from the cache arms the refill
        // bookkeeping.
        val takeSnapshot = takeAdCacheState(sceneType)
        val snapshot = takeSnapshot.snapshot
        // False when no ad is loaded or a hit was already recorded for this opportunity id. A
        // blank opportunity id equals the blank default, so a scene whose opportunity was cleared
        // by a preload request emits no hit here.
        if (takeSnapshot.shouldEmitCacheHit) {
            emitAdEvent(
                EVENT_AD_CACHE_HIT,
                mapOf(
                    KEY_AD_FORMAT to adFormat(sceneType).value,
                    KEY_PLACEMENT to snapshot.placement.value,
                    KEY_OPPORTUNITY_ID to snapshot.opportunityId,
                    KEY_REQUEST_ID to snapshot.requestId,
                    KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                    KEY_CACHE_AGE_MS to durationSince(snapshot.loadedAtMs),
                ).withVpnSession(snapshot),
            )
        }
        // The take event is emitted in every case, including when no ad is loaded, in which case
        // its request and instance ids are empty.
        emitAdEvent(
            EVENT_AD_CACHE_TAKE,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_OPPORTUNITY_ID to snapshot.opportunityId,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
            ).withVpnSession(snapshot),
        )
    }

    fun trackShowAttempt(sceneType: Any, activity: Activity) {
        // Freezes the currently loaded ad into the showing fields. Everything after this, up to
        // the next show attempt, reports that ad's ids even if another request starts meanwhile.
        val state = beginAdShowAttemptState(sceneType)
        // background is checked before the activity's own state, so a finishing activity while the
        // app is in the background logs "background". The string is then matched against
        // PresentationContextState values, and an unmatched string is logged as UNKNOWN's value.
        val activityState = normalizePresentationContextState(resolveActivityState(activity))
        emitAdEvent(
            EVENT_AD_SHOW_ATTEMPT,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to state.placement.value,
                KEY_OPPORTUNITY_ID to state.opportunityId,
                KEY_REQUEST_ID to state.requestId,
                KEY_AD_INSTANCE_ID to state.adInstanceId,
                KEY_LOADED_TO_SHOW_MS to safeDiff(state.loadedAtMs, state.showAttemptAtMs),
                KEY_ACTIVITY_STATE to activityState,
                KEY_PRESENTATION_CONTEXT_STATE to activityState,
                KEY_APP_STATE to SSLogRuntime.resolveAppState(),
                KEY_TRIGGER_TYPE to state.triggerType.value,
            ).withVpnDisplayContext(state),
        )
    }

    fun trackShowBlocked(
        sceneType: Any,
        blockedReason: BlockedReason,
        fromScreen: String?,
        toScreen: String? = null,
    ) {
        // Reads the live scene rather than the display copy, so the blocked ad is the one most
        // recently loaded. loaded_to_block_ms is 0 when nothing has loaded.
        val snapshot = prepareAdShowState(sceneType)
        emitAdEvent(
            EVENT_AD_SHOW_BLOCKED,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_OPPORTUNITY_ID to snapshot.opportunityId,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                KEY_BLOCKED_REASON to blockedReason.value,
                KEY_FROM_SCREEN to fromScreen.orEmpty(),
                KEY_TO_SCREEN to toScreen.orEmpty(),
                KEY_LOADED_TO_BLOCK_MS to durationSince(snapshot.loadedAtMs),
                KEY_APP_STATE to SSLogRuntime.resolveAppState(),
            ).withVpnSession(snapshot),
        )
    }

    fun trackShowSuccess(sceneType: Any) {
        // Stamps the show start on both the live fields and the showing copy. trackImpression and
        // trackDismissed need this stamp for their show-based durations.
        val state = markAdShowSuccessState(sceneType)
        emitAdEvent(
            EVENT_AD_SHOW_SUCCESS,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to state.placement.value,
                KEY_OPPORTUNITY_ID to state.opportunityId,
                KEY_REQUEST_ID to state.requestId,
                KEY_AD_INSTANCE_ID to state.adInstanceId,
            ).withVpnDisplayContext(state),
        )
    }

    fun trackImpression(sceneType: Any) {
        // The impression time is written only to the live field, which the display copy does not
        // override, so both durations below measure against it.
        val state = markAdImpressionState(sceneType)
        // Worked case: a request at 10,000 ms, a show start at 11,000 ms and an impression at
        // 12,500 ms give 2,500 and 1,500. If trackShowSuccess was skipped, the show-to-impression
        // value is 0.
        emitAdEvent(
            EVENT_AD_IMPRESSION,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to state.placement.value,
                KEY_OPPORTUNITY_ID to state.opportunityId,
                KEY_REQUEST_ID to state.requestId,
                KEY_AD_INSTANCE_ID to state.adInstanceId,
                KEY_REQUEST_TO_IMPRESSION_MS to safeDiff(state.requestStartedAtMs, state.impressionAtMs),
                KEY_SHOW_TO_IMPRESSION_MS to safeDiff(state.showStartedAtMs, state.impressionAtMs),
                KEY_AD_SOURCE to state.adSource,
                KEY_MEDIATION_ADAPTER to state.mediationAdapter,
            ).withVpnDisplayContext(state),
        )
    }

    fun trackClick(sceneType: Any) {
        // Uses the display snapshot, so a click during a show is credited to the ad that was
        // shown.
        val state = displayAdState(sceneType)
        emitAdEvent(
            EVENT_AD_CLICK,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to state.placement.value,
                KEY_REQUEST_ID to state.requestId,
                KEY_AD_INSTANCE_ID to state.adInstanceId,
            ).withVpnDisplayContext(state),
        )
    }

    fun trackDismissed(sceneType: Any) {
        // show_duration_ms counts from the show start in the display copy. It is 0 when no show
        // success was recorded, and vpn_active is not attached to this event.
        val snapshot = displayAdState(sceneType)
        emitAdEvent(
            EVENT_AD_DISMISSED,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                KEY_SHOW_DURATION_MS to durationSince(snapshot.showStartedAtMs),
            ).withVpnSession(snapshot),
        )
    }

    /**
     * Takes the request id directly from the caller and reads no scene state. Only the current VPN
     * ids are added by emitAdEvent.
     */
    fun trackRewardEarned(requestId: String, rewardType: String, rewardAmount: Double) {
        emitAdEvent(
            EVENT_AD_REWARD_EARNED,
            mapOf(
                KEY_REQUEST_ID to requestId,
                KEY_REWARD_TYPE to rewardType,
                KEY_REWARD_AMOUNT to rewardAmount,
            ),
        )
    }

    fun trackPaidEvent(
        sceneType: Any,
        valueMicros: Long,
        currencyCode: String,
        precisionType: String,
        adSource: String? = null,
        mediationAdapter: String? = null,
    ) {
        // Explicit source and adapter arguments win; when they are null, the values of the ad
        // being shown are used.
        val snapshot = displayAdState(sceneType)
        emitAdEvent(
            EVENT_AD_PAID_EVENT,
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_OPPORTUNITY_ID to snapshot.opportunityId,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                KEY_VALUE_MICROS to valueMicros,
                KEY_CURRENCY_CODE to currencyCode,
                KEY_PRECISION_TYPE to precisionType,
                KEY_AD_SOURCE to (adSource ?: snapshot.adSource),
                KEY_MEDIATION_ADAPTER to (mediationAdapter ?: snapshot.mediationAdapter),
            ).withVpnDisplayContext(snapshot),
        )
    }

    private fun trackOpportunity(
        sceneType: Any,
        triggerType: AdOpportunityTriggerType,
        eligible: Boolean,
        blockedReason: BlockedReason?,
        placement: AdFormat = adFormat(sceneType),
        decisionId: String? = null,
    ): String {
        // Each call mints a new opportunity id and replaces the scene's current one. A blank
        // decisionId keeps any decision recorded earlier, for example by trackEligibility.
        val state = beginAdOpportunityState(sceneType, triggerType, placement, decisionId)
        emitAdEvent(
            EVENT_AD_OPPORTUNITY,
            mapOf(
                KEY_OPPORTUNITY_ID to state.opportunityId,
                KEY_TRIGGER_TYPE to state.triggerType.value,
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to state.placement.value,
                KEY_DECISION_ID to decisionId,
            ).withVpnSession(state),
        )
        return state.opportunityId
    }


    // Fills in the current VPN session and connection ids when the caller passed none.
    private fun emitAdEvent(eventName: String, params: Map<String, Any?>) {
        // A missing, null or blank explicit session id is replaced by the live VPN session id or,
        // failing that, the last synced one. If neither exists, the map is sent unchanged.
        val explicitVpnSessionId = params[KEY_VPN_SESSION_ID]?.toString()?.trim().orEmpty()
        val vpnSessionId = explicitVpnSessionId.ifBlank { currentAdVpnSessionId() }
        val enriched = if (vpnSessionId.isNotBlank()) {
            params + (KEY_VPN_SESSION_ID to vpnSessionId)
        } else {
            params
        }
        // The same fallback applies to the connection id. A key is added only when a non-blank id
        // is found, and adding it replaces an existing blank value under that key.
        val explicitConnectionId = enriched[KEY_CONNECTION_ID]?.toString()?.trim().orEmpty()
        val connectionId = explicitConnectionId.ifBlank { currentAdConnectionId() }
        val withConnection = if (connectionId.isNotBlank()) {
            enriched + (KEY_CONNECTION_ID to connectionId)
        } else {
            enriched
        }
        AdFlowTelemetry.emitEvent(eventName, withConnection)
    }

    private fun Map<String, Any?>.withVpnSession(snapshot: AdSceneSnapshot): Map<String, Any?> {
        // A snapshot with no session adds nothing, and a caller-supplied key is never overwritten
        // here. emitAdEvent may still fill a session in later.
        return if (snapshot.vpnSessionId.isBlank()) {
            this
        } else {
            if (containsKey(KEY_VPN_SESSION_ID)) {
                this
            } else {
                this + (KEY_VPN_SESSION_ID to snapshot.vpnSessionId)
            }
        }
    }

    private fun Map<String, Any?>.withVpnDisplayContext(snapshot: AdSceneSnapshot): Map<String, Any?> {
        val withSession = withVpnSession(snapshot)
        // vpn_active is added only when the VPN state was known at the show attempt. A null value,
        // such as when no environment provider exists, omits the key entirely.
        return if (snapshot.vpnActive == null || withSession.containsKey("vpn_active")) {
            withSession
        } else {
            withSession + ("vpn_active" to snapshot.vpnActive)
        }
    }

    /**
     * Counts scenes whose latest request has loaded an ad that has no impression yet. Each scene
     * contributes at most one, and it stops counting once trackImpression runs or a new request
     * clears the instance id.
     */
    internal fun pendingAdCount(): Int = synchronized(stateLock) {
        sceneStates.values.count { state ->
            state.requestId.isNotBlank() && state.adInstanceId.isNotBlank() && state.impressionAtMs <= 0L
        }
    }

    fun remoteConfigBlockedReason(type: Any): BlockedReason? {
        // With no environment provider, every scene counts as enabled and no blocked reason is
        // returned.
        val enabled = SSLogRuntime.environmentProvider?.isAdSceneEnabled(type) ?: true
        return if (enabled) null else BlockedReason.REMOTE_CONFIG_DISABLED
    }

    /**
     * Volatile fields without a lock: two concurrent first calls could both set the start time,
     * and the later write wins.
     */
    private fun beginAdSdkInitState() {
        if (!sdkInitStarted) {
            sdkInitStarted = true
            sdkInitStartedAtMs = System.currentTimeMillis()
        }
    }

    private fun updateAdEligibilityState(
        sceneType: Any,
        placement: AdFormat,
        decisionId: String?,
        policyVersion: String?,
        frequencyCurrent: Int?,
        frequencyLimit: Int?
    ): AdSceneSnapshot = synchronized(stateLock) {
        // Must run under stateLock, as every stateOf call here does. The decision and policy are
        // overwritten even when blank, unlike in beginAdOpportunityState.
        val state = stateOf(sceneType)
        state.refreshVpnSessionContext()
        state.placement = placement
        state.decisionId = decisionId.orEmpty()
        state.policyVersion = policyVersion.orEmpty()
        state.frequencyCurrent = frequencyCurrent
        state.frequencyLimit = frequencyLimit
        state.snapshot()
    }

    private fun beginAdOpportunityState(
        sceneType: Any,
        triggerType: AdOpportunityTriggerType,
        placement: AdFormat,
        decisionId: String?
    ): AdSceneSnapshot {
        // Minted before taking the lock, so only field writes happen while it is held.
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

    /**
     * Starts a new request on the scene: it resolves the request type, copies the current
     * diagnostics, and clears every load and show timestamp of the previous request. Example:
     * after trackCacheTake, a retryIndex 0 call with no type or reason resolves to CACHE_REFILL
     * with reason CONSUMED. A later retryIndex 1 call reuses CACHE_REFILL and CONSUMED from the
     * state.
     */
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
            // Explicit ids from the caller win; otherwise the live VPN session, then the last
            // synced ids, are used.
            state.refreshVpnSessionContext(vpnSessionId, connectionId)
            val isRetry = retryIndex > 0
            // A retry inherits the preload flag from the previous request's type. For example,
            // after a CACHE_REFILL request, a retry has isPreload false.
            val resolvedPreload = if (isRetry) {
                state.requestType == AdRequestType.SPLASH_PRELOAD
            } else {
                state.nextLoadIsPreload
            }
            state.isPreload = resolvedPreload
            // An explicit reason wins. A first attempt takes the pending reason armed by
            // trackCacheTake, trackCacheRefill or markNextLoadAsCacheRefill, and a retry keeps the
            // previous request's reason.
            val resolvedRefillReason = when {
                refillReason != null -> refillReason
                !isRetry -> state.pendingRefillReason
                else -> state.refillReason
            }
            // An explicit type wins. A first attempt derives its type, with a refill reason taking
            // priority over preload, and a retry repeats the previous type. A fresh scene's first
            // request therefore becomes SPLASH_PRELOAD, since nextLoadIsPreload starts true.
            val resolvedType = when {
                requestType != null -> requestType
                !isRetry -> resolveRequestType(state.isPreload, resolvedRefillReason)
                else -> state.requestType
            }
            // A refill reason is kept only on CACHE_REFILL requests; for every other type it is
            // stored as null.
            val normalizedRefillReason = if (resolvedType == AdRequestType.CACHE_REFILL) {
                resolvedRefillReason
            } else {
                null
            }
            // Preload and refill requests are not attributed to any user-facing opportunity, so
            // their opportunity, trigger and decision are cleared.
            if (resolvedType != AdRequestType.ON_DEMAND) {
                state.opportunityId = ""
                state.triggerType = AdOpportunityTriggerType.OTHER
                state.decisionId = ""
            }
            state.requestId = requestId
            state.adUnitId = adUnitId.orEmpty()
            state.retryIndex = retryIndex
            // Stored so load, failure and expiry events keep this request's session even if the
            // live session changes before they fire.
            state.requestVpnSessionId = state.vpnSessionId
            // The diagnostics are frozen per request here. syncAdDiagnosticsContext calls made
            // after this point do not change what this request reports.
            state.requestProbeId = lastProbeId
            state.requestAdNodeRoute = lastAdNodeRoute
            state.requestNetworkDiagnosis = lastNetworkDiagnosis
            state.requestFailureStage = lastFailureStage
            // Only ON_DEMAND requests take a decision id. For other types the id was just cleared,
            // and the argument is ignored.
            if (resolvedType == AdRequestType.ON_DEMAND && !decisionId.isNullOrBlank()) {
                state.decisionId = decisionId
            }
            state.refillReason = normalizedRefillReason
            state.requestType = resolvedType
            state.requestStartedAtMs = startedAtMs
            // Clearing the instance id makes markAdLoadSuccessState mint a new one. The showing
            // fields are left as they are, so an ad on screen keeps its own ids.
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
            state.pendingRefillReason = null
            // The default is re-armed after every request: unless something marks the scene again,
            // the next first attempt is SPLASH_PRELOAD.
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
            if (state.adInstanceId.isBlank()) {
                state.adInstanceId = prefixedId("inst")
            }
            state.responseId = responseId.orEmpty()
            state.mediationAdapter = mediationAdapter.orEmpty()
            state.adSource = adSource.orEmpty()
            state.loadedAtMs = loadedAtMs
            // Estimated expiry time, in the same millisecond units as loadedAtMs; for example, a
            // load at 1,000,000 ms with a 3,600,000 ms cache duration gives 4,600,000.
            state.estimatedExpireAtMs = loadedAtMs + cacheDurationMs
            state.cacheExpiredReported = false
            // The request's session wins and the live session is the fallback. The snapshot below
            // carries this id, so both load events report the session the ad was loaded under.
            state.loadedAdVpnSessionId = state.requestVpnSessionId.ifBlank { state.vpnSessionId }
            state.snapshot().withVpnSessionId(state.loadedAdVpnSessionId)
        }
    }

    /**
     * A plain copy of the live scene. Only callers that pass refreshVpnContext true update the
     * stored VPN ids first.
     */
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

    /**
     * Reports the request-time VPN session and falls back to the live one when none was stored.
     */
    private fun requestAdStateSnapshot(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        val snapshot = state.snapshot()
        val requestVpnSessionId = state.requestVpnSessionId.ifBlank { state.vpnSessionId }
        snapshot.withVpnSessionId(requestVpnSessionId)
    }

    private fun markAdCacheExpiredState(sceneType: Any): AdSceneSnapshot? = synchronized(stateLock) {
        val state = stateOf(sceneType)
        // Emits at most once per loaded ad. The flag is cleared again by a new request and by a
        // successful load, and a scene without both a request and an instance never reports.
        if (state.cacheExpiredReported || state.requestId.isBlank() || state.adInstanceId.isBlank()) {
            return@synchronized null
        }
        state.cacheExpiredReported = true
        val snapshot = state.snapshot()
        // The session the ad was loaded under wins, then the request's session; if both are blank,
        // the live session in the snapshot is kept.
        val vpnSessionId = state.loadedAdVpnSessionId.ifBlank { state.requestVpnSessionId }
        snapshot.withVpnSessionId(vpnSessionId)
    }

    private fun prepareAdShowState(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        // Only an OTHER trigger type is replaced, so a trigger stored by beginAdOpportunityState
        // survives; with OTHER passed here, the stored type is kept either way.
        state.prepareShowContext(AdOpportunityTriggerType.OTHER)
        state.snapshot()
    }

    private fun markAdCacheHitState(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        state.prepareShowContext(AdOpportunityTriggerType.OTHER)
        // Remembers which opportunity was already counted as a hit. trackCacheTake compares
        // against this to avoid a duplicate hit event.
        state.cacheHitReportedOpportunityId = state.opportunityId
        state.snapshot()
    }

    private fun takeAdCacheState(sceneType: Any): AdCacheTakeSnapshot = synchronized(stateLock) {
        val state = stateOf(sceneType)
        state.prepareShowContext(AdOpportunityTriggerType.OTHER)
        // All three conditions must hold: a request id, an instance id, and an opportunity not yet
        // reported. For example, a second take for the same opportunity reports no hit.
        val shouldReportCacheHit = state.requestId.isNotBlank() &&
            state.adInstanceId.isNotBlank() &&
            state.cacheHitReportedOpportunityId != state.opportunityId
        if (shouldReportCacheHit) {
            state.cacheHitReportedOpportunityId = state.opportunityId
        }
        // Each take arms the next first-attempt request as a CACHE_REFILL with reason CONSUMED.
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
            // Copies the live request and load values into the showing set. From here on,
            // displaySnapshot reports this ad even after a newer request resets the live fields.
            state.showingOpportunityId = state.opportunityId
            state.prepareShowContext(AdOpportunityTriggerType.OTHER)
            state.showingOpportunityId = state.opportunityId
            state.showingRequestId = state.requestId
            state.showingAdInstanceId = state.adInstanceId
            state.showingVpnSessionId = state.vpnSessionId
            state.showingAdSource = state.adSource
            state.showingMediationAdapter = state.mediationAdapter
            // Null when no environment provider exists. withVpnDisplayContext then omits
            // vpn_active from display events.
            state.showingVpnActive = SSLogRuntime.environmentProvider?.isVpnActive()
            state.showingRequestStartedAtMs = state.requestStartedAtMs
            state.showingLoadedAtMs = state.loadedAtMs
            state.showingShowAttemptAtMs = showAttemptAtMs
            // Cleared so that trackImpression and trackDismissed for this show do not reuse the
            // previous show's start. It is set again by markAdShowSuccessState.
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

    /**
     * The read-only view used by click, dismissal, show-failure and paid events: the showing
     * values override the live ones once a show attempt has been recorded.
     */
    private fun displayAdState(sceneType: Any): AdSceneSnapshot = synchronized(stateLock) {
        stateOf(sceneType).displaySnapshot().snapshot()
    }

    /**
     * The caller must hold stateLock. The placement is set from the scene type only when the entry
     * is created; later calls may change it through eligibility or opportunity tracking.
     */
    private fun stateOf(sceneType: Any): AdSceneState {
        val sceneName = sceneName(sceneType)
        return sceneStates.getOrPut(sceneName) { AdSceneState(placement = adFormat(sceneType)) }
    }

    private fun AdSceneState.prepareShowContext(defaultTriggerType: AdOpportunityTriggerType) {
        if (triggerType == AdOpportunityTriggerType.OTHER) {
            triggerType = defaultTriggerType
        }
    }

    /**
     * Each id resolves independently: an explicit value, then the live VPN session, then the last
     * synced value. It can therefore be blank when nothing is known.
     */
    private fun AdSceneState.refreshVpnSessionContext(
        explicitVpnSessionId: String? = null,
        explicitConnectionId: String? = null
    ) {
        vpnSessionId = currentAdVpnSessionId(explicitVpnSessionId)
        connectionId = currentAdConnectionId(explicitConnectionId)
    }

    // While an ad is on screen, the values captured at its show attempt take precedence.
    private fun AdSceneState.displaySnapshot(): AdSceneState {
        // Works on a copy so the live state keeps its newer request values. Timestamps are taken
        // from the showing set without fallback, while ids fall back to the live value when their
        // showing copy is blank.
        val snapshot = copy()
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

    /**
     * Positional arguments, so their order must match AdSceneSnapshot's constructor.
     * showingVpnActive fills vpnActive, and the request-time diagnostics fill probeId,
     * adNodeRoute, networkDiagnosis and failureStage.
     */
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
        // A blank id leaves the snapshot unchanged, so an override never erases a session the
        // snapshot already carries.
        return if (vpnSessionId.isBlank()) this else copy(vpnSessionId = vpnSessionId)
    }

    private fun currentAdVpnSessionId(vpnSessionId: String? = null): String {
        val explicit = vpnSessionId.orEmpty().trim()
        if (explicit.isNotBlank()) return explicit
        // The live VPN session takes priority over the last value synced into this class.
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
        // Null when there is no session or its connect time is not positive. A connect time later
        // than now yields 0, not a negative value.
        val vpnConnectedAt = SSLogApi.vpn.currentSession?.vpnConnectedTime?.takeIf { it > 0L }
            ?: return null
        return (System.currentTimeMillis() - vpnConnectedAt).coerceAtLeast(0L)
    }

    /**
     * Matches the enum name or the text after the last dot, in either upper-case or lower-case
     * spelling. For example, "REWARD" and "rewarded" both give REWARDED, and any other name gives
     * UNKNOWN.
     */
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
     * An enum's name is used even when its toString is overridden. For other types only the part
     * after the last dot counts, so "a.b.OPEN" and "OPEN" name the same scene.
     */
    private fun sceneName(sceneType: Any): String =
        (sceneType as? Enum<*>)?.name ?: sceneType.toString().substringAfterLast('.')

    private fun resolveActivityState(activity: Activity): String = when {
        SSLogRuntime.environmentProvider?.isAppInBackground() == true -> "background"
        activity.isDestroyed || activity.isFinishing -> "no_presenter"
        else -> "active"
    }

    private fun resolveNetworkType(context: Context): String {
        // Any exception thrown while reading connectivity becomes "unknown". A missing active
        // network is reported as "none".
        return runCatching {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching "unknown"
            val network = manager.activeNetwork ?: return@runCatching "none"
            val capabilities = manager.getNetworkCapabilities(network) ?: return@runCatching "unknown"
            // Transports are checked in this order, so a network reporting both Wi-Fi and cellular
            // is logged as "wifi".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        }.getOrDefault("unknown")
    }

    /**
     * The JavaScript-engine check runs first, so such a message wins over any code. Codes are
     * trimmed before comparison, so " 3 " gives "no_fill".
     */
    private fun mapAdErrorCategory(errorCode: String?, errorMessage: String? = null): String =
        when {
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
        // The code and the message are joined with a space and lowercased, so a keyword matches in
        // either part. For example, code "2" with "Network error" gives "2 network error".
        val text = listOfNotNull(errorCode, errorMessage).joinToString(" ").lowercase()
        // The first matching rule wins, so the order decides the result. "DNS timeout" gives
        // DNS_TIMEOUT because the DNS rule comes first, and "network timeout" gives
        // CONNECT_TIMEOUT, not NETWORK_UNAVAILABLE.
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
            // Bare codes are reached only when no keyword matched. For example, code "3" with "No
            // fill." gives NO_FILL.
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
        // A different order from the diagnosis mapping. "network connect timeout" gives NETWORK
        // here but CONNECT_TIMEOUT there, and any text containing "dns", even without a timeout,
        // gives DNS.
        return when {
            text.contains("unable to resolve host") ||
                text.contains("unknownhost") ||
                text.contains("nxdomain") ||
                text.contains("dns") -> AdLoadFailureStage.DNS
            text.contains("tls") || text.contains("ssl") -> AdLoadFailureStage.TLS
            // "https" is checked before "http" because every "https" text also contains "http".
            // TLS and SSL keywords rank above both.
            text.contains("https") -> AdLoadFailureStage.HTTPS
            text.contains("http") -> AdLoadFailureStage.HTTP
            text.contains("javascriptengine") || text.contains("javascript engine") || text.contains("webview") ->
                AdLoadFailureStage.WEBVIEW
            text.contains("network") || text.contains("no connectivity") || text.contains("offline") ->
                AdLoadFailureStage.NETWORK
            // "connect" also matches inside "no connectivity", but that text is caught by the
            // NETWORK rule above first.
            text.contains("connect") || text.contains("timeout") -> AdLoadFailureStage.TCP
            errorCode?.trim() == "3" -> AdLoadFailureStage.NO_FILL
            errorCode?.trim() == "0" -> AdLoadFailureStage.SDK
            else -> AdLoadFailureStage.UNKNOWN
        }
    }

    /**
     * Every test ignores case, so any message containing "javascriptengine" in any casing, or
     * "javascript engine" with a space, matches.
     */
    private fun isJavascriptEngineError(message: String?): Boolean =
        message.orEmpty().contains("JavascriptEngine", ignoreCase = true) ||
            message.orEmpty().contains("JavaScriptEngine", ignoreCase = true) ||
            message.orEmpty().contains("Unable to obtain a JavascriptEngine", ignoreCase = true) ||
            message.orEmpty().contains("javascript engine", ignoreCase = true)

    /**
     * A missing WebView package, or any exception thrown by the lookup, yields an empty string.
     * Callers then report "unknown".
     */
    private fun currentWebViewPackageName(): String = runCatching {
            WebView.getCurrentWebViewPackage()?.packageName.orEmpty()
        }.getOrDefault("")

    /**
     * Same lookup as the package name, but a blank result becomes "unknown" here rather than at
     * the call site.
     */
    private fun currentWebViewVersion(): String {
        return runCatching {
            WebView.getCurrentWebViewPackage()?.versionName.orEmpty()
        }.getOrDefault("").ifBlank { "unknown" }
    }

    /**
     * A package that is not installed throws, and the exception becomes "". A package with a null
     * versionName also yields "", which trackJavascriptEngineError reports as Play services not
     * available.
     */
    private fun packageVersion(packageManager: PackageManager, packageName: String): String =
        runCatching {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            packageInfo.versionName.orEmpty()
        }.getOrDefault("")

    /**
     * A non-blank value is classified by its text alone, and the trigger info matters only when
     * the value is blank. For example, "error" gives FAILED, and the unknown marker gives UNKNOWN.
     */
    private fun normalizeIpAfterStatus(ipAfterConnect: String?, triggerInfo: SSLogAdTriggerInfo?): String {
        val value = ipAfterConnect?.trim().orEmpty()
        return when {
            value.isNotBlank() && value == UNKNOWN_IP -> IpAfterStatus.UNKNOWN.value
            value.isNotBlank() && isValidIpAddress(value) -> IpAfterStatus.SUCCESS.value
            value.isNotBlank() -> IpAfterStatus.FAILED.value
            // For a blank value: no trigger means the lookup never started, and a trigger still
            // unresolved is treated as a timeout.
            triggerInfo == null -> IpAfterStatus.NOT_STARTED.value
            !triggerInfo.ipResolved -> IpAfterStatus.TIMEOUT.value
            triggerInfo.ipProbeErrorCode.orEmpty().contains("timeout", ignoreCase = true) -> IpAfterStatus.TIMEOUT.value
            else -> IpAfterStatus.UNKNOWN.value
        }
    }


    private fun isValidIpAddress(value: String): Boolean {
        // IPv4 and IPv6 simple validation.
        val ipv4Regex =
            Regex("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$")
        val ipv6Regex = Regex("^[0-9A-Fa-f:]+$")
        // IPv4 needs four dot-separated numbers from 0 to 255 without leading zeros, so an octet
        // of 256 or "01" fails. The IPv6 test accepts any run of hex digits and colons that
        // contains a colon.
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
        return value?.trim()?.takeIf { it.isNotBlank() } ?: TRIGGER_TYPE_UNKNOWN
    }

    private fun normalizeEnum(
        value: String?,
        allowed: Iterable<AdLogEnumValue>,
        fallback: AdLogEnumValue
    ): String {
        // The input is trimmed and lowercased with Locale.US and then compared exactly with each
        // entry's value. An entry whose value has upper-case letters can never match and always
        // falls back.
        val normalized = value?.trim()?.lowercase(Locale.US).orEmpty()
        return allowed.firstOrNull { it.value == normalized }?.value ?: fallback.value
    }

    /**
     * 0 when the start is unset (0L) or lies in the future.
     */
    private fun durationSince(startAtMs: Long): Long {
        return safeDiff(startAtMs, System.currentTimeMillis())
    }

    /**
     * The result is trimmed first and then cut. For example, a 250-character message keeps its
     * first 200 characters, and null gives "".
     */
    private fun truncate(value: String?, maxLength: Int = 200): String {
        val normalized = value.orEmpty().trim()
        return if (normalized.length <= maxLength) normalized else normalized.substring(0, maxLength)
    }

    /**
     * A refill reason decides first. For example, isPreload true with reason CONSUMED still gives
     * CACHE_REFILL.
     */
    private fun resolveRequestType(isPreload: Boolean, refillReason: RefillReason?): AdRequestType {
        return when {
            refillReason != null -> AdRequestType.CACHE_REFILL
            isPreload -> AdRequestType.SPLASH_PRELOAD
            else -> AdRequestType.ON_DEMAND
        }
    }

    /**
     * The prefix shows which id kind it is: "req", "opp" and "inst" are used here, each combined
     * with a random UUID.
     */
    private fun prefixedId(prefix: String): String {
        return "ss_${prefix}_${UUID.randomUUID()}"
    }

    private fun safeDiff(startAtMs: Long, endAtMs: Long): Long {
        // Returns 0 when either time is unset (0L or below) or when the end precedes the start.
        // For example, 1,000 to 1,500 gives 500, and 1,500 to 1,000 gives 0.
        return if (startAtMs > 0L && endAtMs > 0L && endAtMs >= startAtMs) {
            endAtMs - startAtMs
        } else 0L
    }

    /**
     * Kotlin object, so there is a single instance per process. AdSceneState holds its scene values as
     * vars with defaults (empty strings, 0L timestamps, null where a value is unknown), so a blank
     * state needs no arguments; 0L and empty strings therefore also mean "not set yet".
     * AdSceneSnapshot repeats a subset of these as vals, so its fields cannot be reassigned after it
     * is built. AdSceneState is a data class with vars, so its equals and hashCode change whenever a
     * field is written; it must not be used as a key in hash-based collections.
     */
    // Immutable view of one ad scene's identifiers and timestamps.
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

    /**
     * Lets takeAdCacheState return the snapshot and the hit decision together from one locked
     * section.
     */
    private data class AdCacheTakeSnapshot(
        val snapshot: AdSceneSnapshot,
        val shouldEmitCacheHit: Boolean,
    )

    /**
     * Clears the last synced ids and each scene's live ids. Request, loaded-ad and showing
     * sessions are kept, and emitAdEvent can still pick up a session from SSLogApi.vpn.
     */
    fun clearVpnSessionContext() {
        synchronized(stateLock) {
            lastKnownVpnSessionId = ""
            lastKnownConnectionId = ""
            sceneStates.values.forEach { state ->
                state.vpnSessionId = ""
                state.connectionId = ""
            }
        }
    }

    fun trackCacheDiscard(
        sceneType: Any,
        discardReason: DiscardReason,
    ) {
        // Uses the live scene, so the discarded ad is the one most recently loaded. cache_age_ms
        // is 0 if nothing has loaded.
        val snapshot = adStateSnapshot(sceneType)
        emitAdEvent(
            "jk_ad_cache_discard",
            mapOf(
                KEY_AD_FORMAT to adFormat(sceneType).value,
                KEY_PLACEMENT to snapshot.placement.value,
                KEY_REQUEST_ID to snapshot.requestId,
                KEY_AD_INSTANCE_ID to snapshot.adInstanceId,
                KEY_DISCARD_REASON to normalizeDiscardReason(discardReason.value),
                KEY_CACHE_AGE_MS to durationSince(snapshot.loadedAtMs),
            ).withVpnSession(snapshot),
        )
    }

    /**
     * Not tied to scene state. The caller supplies the request id, and the format is fixed to
     * BANNER.
     */
    fun trackBannerVisible(
        requestId: String,
        isVisible: Boolean,
        visibilityReason: String?,
        visibleDurationMs: Long?,
    ) {
        emitAdEvent(
            "jk_ad_banner_visible",
            mapOf(
                KEY_AD_FORMAT to AdFormat.BANNER.value,
                KEY_REQUEST_ID to requestId,
                KEY_IS_VISIBLE to isVisible,
                KEY_VISIBILITY_REASON to visibilityReason,
                KEY_VISIBLE_DURATION_MS to visibleDurationMs,
            ),
        )
    }

    /**
     * Holds per-scene ad state in AdSceneState. Its enum fields default to each enum's first declared
     * constant, so reordering AdOpportunityTriggerType, AdFormat or AdRequestType changes the starting
     * values. Timestamps use 0L and ids use empty strings for "not set". opportunityId is the only
     * val, so moving to a new opportunity needs a new instance, for example a copy(), while other
     * fields update in place.
     */
    // Keeps the per-scene ad request, load, show and impression bookkeeping.
    /**
     * Ad scene state is kept in AdSceneState. Alongside the request and load fields it holds a second
     * set with the "showing" prefix (ids, adapter, source and timestamps), so one scene can hold a
     * newer request's values and the ones for the ad on screen at the same time. Only placement,
     * triggerType and requestType have no default and must be given on creation.
     */
    // Everything tracked for one ad scene, from the request through the load to the show.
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
