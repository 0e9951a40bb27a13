package com.calrifen.sslog.model.ad

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow

class SSAdLogManager {
    companion object {
        /**
         * The KEY_ strings are the parameter names placed in each event's map, and the EVENT_
         * strings are the event names. Renaming one changes the emitted payload.
         */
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
        private const val UNKNOWN_IP: String = "0.0.0.0"
        /**
         * Unlike the other event names, this one has no "jk_" prefix.
         */
        const val EVENT_AD_ENVIRONMENT_CHECK: String = "ad_environment_check"

        const val EVENT_AD_SDK_INIT_START: String = "jk_ad_sdk_init_start"

        const val EVENT_AD_SDK_INIT_SUCCESS: String = "jk_ad_sdk_init_success"

        const val EVENT_AD_SDK_INIT_FAILED: String = "jk_ad_sdk_init_failed"

        const val EVENT_CONSENT_RESULT: String = "jk_consent_result"

        const val EVENT_AD_OPPORTUNITY: String = "jk_ad_opportunity"

        const val EVENT_AD_CACHE_HIT: String = "jk_ad_cache_hit"

        const val EVENT_AD_CACHE_MISS: String = "jk_ad_cache_miss"

        const val EVENT_AD_CACHE_PUT: String = "jk_ad_cache_put"

        const val EVENT_AD_CACHE_TAKE: String = "jk_ad_cache_take"

        const val EVENT_AD_CACHE_EXPIRED: String = "jk_ad_cache_expired"

        const val EVENT_AD_ELIGIBILITY_CHECK: String = "jk_ad_eligibility_check"

        const val EVENT_AD_REQUEST: String = "jk_ad_request"

        const val EVENT_AD_LOAD_SUCCESS: String = "jk_ad_load_success"

        const val EVENT_AD_LOAD_FAILED: String = "jk_ad_load_failed"

        const val EVENT_AD_DNS_PROBE_RESULT: String = "jk_ad_dns_probe_result"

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
     */
    private val stateLock = Any()

    /**
     * Volatile because the init flag and the start time are written without stateLock.
     */
    @Volatile
    private var sdkInitStarted = false

    @Volatile
    private var sdkInitStartedAtMs: Long = 0L

    /**
     * An empty value means no session has been synced yet. syncVpnSessionContext never writes a
     * blank value here.
     */
    private var lastKnownVpnSessionId: String = ""

    private var lastKnownConnectionId: String = ""

    private var selectedDnsProvider: AdDnsProvider? = null

    private var selectedDnsServer: String = ""

    private var dnsStrategyVersion: String = ""

    private var lastProbeId: String = ""

    private var lastAdNodeRoute: AdNodeRoute? = null

    private var lastNetworkDiagnosis: AdNetworkDiagnosis? = null

    private var lastFailureStage: AdLoadFailureStage? = null

    /**
     * Keyed by String; in this class it is only touched inside stateLock.
     */
    private val sceneStates: MutableMap<String, AdSceneState> = mutableMapOf()

    /**
     * No replay is configured, so events emitted while no collector is subscribed are not kept.
     * With collectors present, up to 128 events can wait for a slow one. Beyond that, tryEmit
     * fails.
     */
    private val _adEvents: kotlinx.coroutines.flow.MutableSharedFlow<AdEventData> =
            MutableSharedFlow(extraBufferCapacity = 128)

    val adEvents: kotlinx.coroutines.flow.SharedFlow<AdEventData> = _adEvents

    /**
     * Null becomes an empty string, and a string within maxLength comes back unchanged. A longer
     * string keeps its first maxLength characters, so a 250-character message becomes 200. Length
     * is counted in UTF-16 units.
     */
    fun truncate(input: String?, maxLength: Int = 200): String {
        if (input == null || input.length <= maxLength) return input ?: ""
        return input.take(maxLength)
    }

    // Enums are matched by name; other types by the last segment of their string form.
    fun mapAdLogType(type: Any): AdLogType =
        when ((type as? Enum<*>)?.name ?: type.toString().substringAfterLast('.')) {
            "INTERS" -> AdLogType.INTERS
            "NATIVE" -> AdLogType.NATIVE
            "OPEN" -> AdLogType.OPEN
            else -> AdLogType.INTERS
        }
    /**
     * Records the start time before emitting, so the success or failure event that follows
     * measures its duration from this call.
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
     * Without a preceding trackSdkInitStart the reported duration is 0.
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
     * Only the message is cut to 200 characters; the code is sent as given.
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
     * Locale.US keeps the case mapping independent of the device locale. The result is 36
     * characters: hex groups of 8-4-4-4-12 joined by hyphens.
     */
    fun newDecisionId(): String = UUID.randomUUID().toString().uppercase(Locale.US)

    /**
     * Unlike the diagnostics context, every call overwrites all three fields. A null provider is
     * stored as null, and a null server or version becomes an empty string.
     */
    fun syncDnsStrategyContext(
        provider: AdDnsProvider?,
        server: String?,
        strategyVersion: String?
    ) {
        synchronized(stateLock) {
            selectedDnsProvider = provider
            selectedDnsServer = server.orEmpty().trim()
            dnsStrategyVersion = strategyVersion.orEmpty().trim()
        }
    }

    /**
     * A blank session id makes the whole call do nothing, including the connection id update. A
     * blank connection id keeps the previous one.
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
            // Scene states that already exist take the new session too, so their events report the
            // current VPN session rather than the one active when the scene was created.
            sceneStates.values.forEach { state ->
                state.vpnSessionId = normalizedSessionId
                if (normalizedConnectionId.isNotBlank()) {
                    state.connectionId = normalizedConnectionId
                }
            }
        }
    }

    /**
     * Each argument overwrites its field only when it is given. A null, or a blank probe id, keeps
     * the previous value, so none of these fields can be cleared through this call.
     */
    fun syncAdDiagnosticsContext(
        probeId: String? = null,
        adNodeRoute: AdNodeRoute? = null,
        networkDiagnosis: AdNetworkDiagnosis? = null,
        failureStage: AdLoadFailureStage? = null
    ) {
        synchronized(stateLock) {
            probeId?.trim()?.takeIf { it.isNotBlank() }?.let { lastProbeId = it }
            adNodeRoute?.let { lastAdNodeRoute = it }
            networkDiagnosis?.let { lastNetworkDiagnosis = it }
            failureStage?.let { lastFailureStage = it }
        }
    }

    /**
     * Calling this again restarts the timing, so later success or failure durations count from the
     * most recent start.
     */
    private fun beginAdSdkInitState() {
        sdkInitStarted = true
        sdkInitStartedAtMs = SystemClock.elapsedRealtime()
    }

    /**
     * A start of 0 or less means init timing never began, so the duration reports 0 instead of the
     * whole uptime. elapsedRealtime keeps counting through deep sleep and ignores wall-clock
     * changes. For example, a start of 12000 and a current reading of 12850 give 850.
     */
    private fun durationSince(startAtMs: Long): Long =
        if (startAtMs <= 0L) 0L else SystemClock.elapsedRealtime() - startAtMs

    /**
     * A missing service, active network or capabilities object yields "unknown". The order of
     * checks decides overlaps: a network listing both Wi-Fi and cellular transports is reported as
     * "wifi". TRANSPORT_VPN has no branch of its own, so such a network is "unknown" unless one of
     * the listed transports also matches. activeNetwork requires API 23.
     */
    private fun resolveNetworkType(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "unknown"
        val network = connectivityManager.activeNetwork ?: return "unknown"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
            else -> "unknown"
        }
    }

    private fun emitAdEvent(eventName: String, params: Map<String, Any>) {
        // tryEmit never suspends, so the track calls can run on any thread without a coroutine.
        // Its result is ignored, so an event that does not fit in the buffer is dropped without
        // notice.
        _adEvents.tryEmit(AdEventData(eventName, params))
    }

    /**
     * The val fields are fixed when a scene state is created. The var fields are filled in later,
     * and a null timestamp means that step has not been recorded yet. Instances are changed in
     * place, so access should stay under stateLock.
     */
    private data class AdSceneState(
        val decisionId: String,
        val adSource: String,
        val adFormat: AdFormat,
        val adUnitId: String,
        val adInstanceId: String,
        val placement: String,
        val triggerType: String,
        val consentStatus: String,
        val privacyRegion: String,
        val personalizedAllowed: Boolean,
        val formShown: Boolean,
        val formResult: ConsentFormResult,
        val mediationAdapter: String,
        val adapterStatus: String,
        val requestId: String,
        val requestStartedElapsedMs: Long,
        val updatedAtMs: Long,
        var responseId: String? = null,
        var loadedAtMs: Long? = null,
        var showCallAtMs: Long? = null,
        var impressionAtMs: Long? = null,
        var visibleFromMs: Long? = null,
        var closedAtMs: Long? = null,
        var vpnSessionId: String? = null,
        var connectionId: String? = null,
        var vpnConnectedDurationMs: Long = 0L,
        var isVisible: Boolean? = null,
        var visibilityReason: String? = null,
        var fromScreen: String? = null,
        var toScreen: String? = null,
        var appState: String? = null,
        var activityState: String? = null,
        var opportunityId: String? = null,
    )

}
