/*
 * Records the stages of a VPN connection as flat telemetry events, each a name plus a key/value
 * map handed to AdFlowTelemetry.emitEvent. Each event has three entry points: a binding converts
 * to a params object, the params overload forwards every field by name to a positional overload,
 * and that overload builds the map and emits it. Alongside the events, one mutable session state
 * is kept, and startSession and clearSession mirror its session and connection ids into the
 * SSLogApi.ad context. None of the track methods read that state, so every id an event carries
 * must be passed in by the caller.
 */
package com.calrifen.sslog.model.vpn

import com.calrifen.sslog.AdFlowTelemetry
import com.calrifen.sslog.SSLogApi
import java.util.UUID

/**
 * Each instance has its own currentSession, but the ad context it syncs is reached statically
 * through SSLogApi.ad, so that context is not scoped to one manager.
 */
class SSVpnLogManager {
    @JvmField
    var currentSession: VpnTelemetrySessionState? = null
    
    /**
     * Every value here is a const val, so the compiler inlines it into any Kotlin caller that uses
     * it; after a value changes, those callers must be recompiled to pick it up. Only the string
     * values, not these constant names, reach emitEvent.
     */
    companion object {
        // --- 事件名常量 ---
        const val EVENT_VPN_PERMISSION_RESULT       = "jk_vpn_permission_result"
        /**
         * Emitted by trackConfigFetchResult, which lets every context field be null, so this event
         * can fire with no session id at all.
         */
        const val EVENT_VPN_CONFIG_FETCH_RESULT     = "jk_vpn_config_fetch_result"
        const val EVENT_VPN_SERVER_PROBE_RESULT     = "jk_vpn_server_probe_result"
        const val EVENT_VPN_NODE_PROBE_RESULT       = "jk_vpn_node_probe_result"
        const val EVENT_VPN_NODE_SELECTED           = "jk_vpn_node_selected"
        /**
         * Emitted by trackConnectionStart. It is the only event whose retry and fallback indexes
         * are non-null with a default of 0.
         */
        const val EVENT_VPN_CONNECTION_START        = "jk_vpn_connection_start"
        const val EVENT_VPN_CONNECTION_PHASE        = "jk_vpn_connection_phase"
        /**
         * Emitted by trackProtocolFallback. It is the only event in this class whose map has no
         * config_version entry.
         */
        const val EVENT_VPN_PROTOCOL_FALLBACK       = "jk_vpn_protocol_fallback"
        /**
         * Emitted by trackConnectionResult. It shares the connection id with the start, phase and
         * disconnection events, which is what links one attempt across them.
         */
        const val EVENT_VPN_CONNECTION_RESULT       = "jk_vpn_connection_result"
        const val EVENT_VPN_IP_PROBE_RESULT         = "jk_vpn_ip_probe_result"
        const val EVENT_VPN_CONNECTIVITY_CHECK      = "jk_vpn_connectivity_check"
        const val EVENT_VPN_NETWORK_DIAGNOSTIC      = "jk_vpn_network_diagnostic"
        const val EVENT_VPN_QUALITY_SAMPLE          = "jk_vpn_quality_sample"
        const val EVENT_VPN_DISCONNECTION           = "jk_vpn_disconnection"
        /**
         * Emitted by trackSessionSummary with aggregates the caller has already worked out.
         * Nothing in this class counts or averages values to fill them.
         */
        const val EVENT_VPN_SESSION_SUMMARY         = "jk_vpn_session_summary"

        // --- 推荐 Key 常量 ---
        const val KEY_VPN_SESSION_ID = "vpn_session_id"
        /**
         * Absent from the permission, config fetch, server probe, node selected and IP probe
         * events. It is optional in the node probe and network diagnostic events.
         */
        const val KEY_CONNECTION_ID = "connection_id"
        const val KEY_REQUEST_TRACE_ID = "request_trace_id"
        const val KEY_CONFIG_VERSION = "config_version"
        const val KEY_CONFIG_SOURCE = "config_source"
        const val KEY_CONFIG_STAGE = "config_stage"
        const val KEY_CONFIG_SCOPE = "config_scope"
        const val KEY_IS_FINAL_CONFIG = "is_final_config"
        const val KEY_PROBE_ID = "probe_id"
        const val KEY_PROBE_ROLE = "probe_role"
        const val KEY_DIAGNOSTIC_ID = "diagnostic_id"
        const val KEY_SERVER_ID = "server_id"
        const val KEY_PROVIDER_NAME = "provider_name"
        const val KEY_NODE_REGION = "node_region"
        /**
         * Each event that has this key stores VpnProtocol.value under it, never the enum itself,
         * and stores null when no protocol is given.
         */
        const val KEY_PROTOCOL = "protocol"
        const val KEY_TRANSPORT = "transport"
        const val KEY_PORT = "port"
        const val KEY_TRIGGER_TYPE = "trigger_type"
        const val KEY_RETRY_INDEX = "retry_index"
        const val KEY_FALLBACK_INDEX = "fallback_index"
        const val KEY_OBFUSCATION_MODE = "obfuscation_mode"
        const val KEY_IP_FAMILY = "ip_family"
        const val KEY_ROUTE_MODE = "route_mode"
        const val KEY_MTU = "mtu"
        const val KEY_PHASE_NAME = "phase_name"
        const val KEY_PHASE_RESULT = "phase_result"
        /**
         * Shared by the permission, config fetch, connection phase, connection result, IP probe,
         * connectivity check and network diagnostic events. The disconnection and summary events
         * use KEY_CONNECTED_DURATION_MS instead.
         */
        const val KEY_DURATION_MS = "duration_ms"
        const val KEY_ERROR_CODE = "error_code"
        const val KEY_ERROR_CATEGORY = "error_category"
        const val KEY_ERROR_STAGE = "error_stage"
        const val KEY_RESTRICTION_SIGNAL = "restriction_signal"
        const val KEY_FROM_SERVER_ID = "from_server_id"
        const val KEY_TO_SERVER_ID = "to_server_id"
        const val KEY_FROM_PROTOCOL = "from_protocol"
        const val KEY_TO_PROTOCOL = "to_protocol"
        const val KEY_FROM_TRANSPORT = "from_transport"
        const val KEY_TO_TRANSPORT = "to_transport"
        const val KEY_FALLBACK_REASON = "fallback_reason"
        const val KEY_DISCONNECT_REASON = "disconnect_reason"
        const val KEY_IP_BEFORE_CONNECT = "ip_before_connect"
        const val KEY_IP_AFTER_CONNECT = "ip_after_connect"
        const val KEY_IP_AD_CONNECT = "ip_ad_connect"
        const val KEY_IP_CHANGED = "ip_changed"
        const val KEY_IP_HASH = "ip_hash"
        const val KEY_COUNTRY_CODE = "country_code"
        const val KEY_ASN = "asn"
        const val KEY_ISP = "isp"
        const val KEY_CHECK_TYPE = "check_type"
        const val KEY_TARGET_ID = "target_id"
        const val KEY_HTTP_STATUS_CLASS = "http_status_class"
        const val KEY_DNS_RESULT = "dns_result"
        const val KEY_ROUTED_THROUGH_VPN = "routed_through_vpn"
        const val KEY_TEST_TYPE = "test_type"
        const val KEY_DNS_PROVIDER = "dns_provider"
        const val KEY_DNS_SERVER = "dns_server"
        const val KEY_DETECTED_MTU = "detected_mtu"
        const val KEY_CLOCK_SKEW_MS = "clock_skew_ms"
        const val KEY_SAMPLE_SEQ = "sample_seq"
        const val KEY_SAMPLE_REASON = "sample_reason"
        const val KEY_PACKET_LOSS_PCT = "packet_loss_pct"
        const val KEY_JITTER_MS = "jitter_ms"
        const val KEY_DOWNLOAD_KBPS = "download_kbps"
        const val KEY_UPLOAD_KBPS = "upload_kbps"
        const val KEY_RX_BYTES = "rx_bytes"
        const val KEY_TX_BYTES = "tx_bytes"
        const val KEY_NETWORK_TYPE = "network_type"
        const val KEY_RECONNECT_COUNT = "reconnect_count"
        const val KEY_NETWORK_CHANGE_COUNT = "network_change_count"
        const val KEY_CONNECTED_DURATION_MS = "connected_duration_ms"
        const val KEY_TRAFFIC_BYTES = "traffic_bytes"
        const val KEY_LAST_QUALITY_STATUS = "last_quality_status"
        /**
         * Used by quality samples. The disconnection event puts the same VpnQualityStatus type
         * under KEY_LAST_QUALITY_STATUS instead.
         */
        const val KEY_QUALITY_STATUS = "quality_status"
        const val KEY_FALLBACK_COUNT = "fallback_count"
        const val KEY_QUALITY_SAMPLE_COUNT = "quality_sample_count"
        const val KEY_AVG_LATENCY_MS = "avg_latency_ms"
        const val KEY_P95_LATENCY_MS = "p95_latency_ms"
        const val KEY_AVG_PACKET_LOSS_PCT = "avg_packet_loss_pct"
        const val KEY_PERMISSION_STATUS = "permission_status"
        const val KEY_PERMISSION_SOURCE = "permission_source"
        const val KEY_PROBE_STAGE = "probe_stage"
        const val KEY_PROBE_RESULT = "probe_result"
        const val KEY_CANDIDATE_INDEX = "candidate_index"
        const val KEY_RUNTIME_USABLE = "runtime_usable"
        const val KEY_LATENCY_MS = "latency_ms"
        const val KEY_VPN_STATUS = "vpn_status"
        /**
         * The config fetch and connectivity check events fill this from VpnResultStatus, but the
         * network diagnostic event fills it from VpnNetworkDiagnosticResult. The same key can
         * therefore carry values of two enum types, depending on the event.
         */
        const val KEY_RESULT_STATUS = "result_status"
        const val KEY_MATCHED_ROUTE = "matched_route"
        const val KEY_SELECTED_CHILD_OUTBOUND = "selected_child_outbound"
        const val KEY_CANDIDATE_COUNT = "candidate_count"
        const val KEY_SELECTION_MODE = "selection_mode"
        const val KEY_SELECTION_SCORE_BUCKET = "selection_score_bucket"
        const val KEY_SOCKS_SESSION_INDEX = "socks_session_index"
        const val KEY_SOCKS_SESSION_ID = "socks_session_id"
    }

    /**
     * A fresh random UUID comes back on each call, so the result is 7 prefix characters plus the
     * 36-character UUID text, 43 in all. Nothing stores it: the caller must pass it to
     * startSession and to each connection-level event.
     */
    fun newConnectionId(): String = "ss_vpn_${UUID.randomUUID()}"

    /**
     * Replaces any earlier session without emitting an event for it, and does not check either id
     * for blank or duplicate values. The state stores vpnType.code rather than the enum.
     * currentSession is assigned before the ad context sync, so if that sync throws, the new state
     * is already in place. The same instance is returned, so the caller can change its fields
     * after it is created.
     */
    fun startSession(vpnSessionId: String, connectionId: String, vpnType: VpnType, nodeName: String, nodeCode: String): VpnTelemetrySessionState {
        val session = VpnTelemetrySessionState(vpnSessionId, connectionId, vpnType.code, nodeName, nodeCode)
        currentSession = session
        SSLogApi.ad.syncVpnSessionContext(vpnSessionId, connectionId)
        return session
    }

    /**
     * Does nothing when no session is active. Otherwise it replaces the stored code, and does not
     * touch the ad context.
     */
    fun updateSessionType(vpnType: VpnType) { currentSession?.vpnType = vpnType.code }
    /**
     * The state is dropped first and then the ad context is cleared. This happens even when no
     * session exists, and no summary or disconnection event is emitted.
     */
    fun clearSession() { currentSession = null; SSLogApi.ad.clearVpnSessionContext() }
    /**
     * Double dispatch: the factory chooses which track call to make on this manager through
     * trackWith, and the manager never inspects the factory.
     */
    fun track(factory: VpnLogFactory) { factory.trackWith(this) }
    /**
     * Runs the factories in argument order, and does nothing when given none. Each runs in turn on
     * the calling thread, so an exception from one stops those after it.
     */
    fun track(vararg factories: VpnLogFactory) { factories.forEach { track(it) } }

    /**
     * The binding overloads of every event, down to trackSessionSummary, work the same way: the
     * binding builds its params object, which goes to the params overload and then to the
     * positional one. No check is made at any step.
     */
    fun trackPermissionResult(binding: VpnPermissionResultLogBinding) {
        trackPermissionResult(binding.vpnPermissionResult())
    }
    fun trackConfigFetchResult(binding: VpnConfigFetchResultLogBinding) {
        trackConfigFetchResult(binding.vpnConfigFetchResult())
    }
    fun trackServerProbeResult(binding: VpnServerProbeResultLogBinding) {
        trackServerProbeResult(binding.vpnServerProbeResult())
    }
    fun trackNodeProbeResult(binding: VpnNodeProbeResultLogBinding) {
        trackNodeProbeResult(binding.vpnNodeProbeResult())
    }
    fun trackNodeSelected(binding: VpnNodeSelectedLogBinding) {
        trackNodeSelected(binding.vpnNodeSelected())
    }
    fun trackConnectionStart(binding: VpnConnectionStartLogBinding) {
        trackConnectionStart(binding.vpnConnectionStart())
    }
    fun trackConnectionPhase(binding: VpnConnectionPhaseLogBinding) {
        trackConnectionPhase(binding.vpnConnectionPhase())
    }
    fun trackProtocolFallback(binding: VpnProtocolFallbackLogBinding) {
        trackProtocolFallback(binding.vpnProtocolFallback())
    }
    fun trackConnectionResult(binding: VpnConnectionResultLogBinding) {
        trackConnectionResult(binding.vpnConnectionResult())
    }
    fun trackIpProbeResult(binding: VpnIpProbeResultLogBinding) {
        trackIpProbeResult(binding.vpnIpProbeResult())
    }
    fun trackConnectivityCheck(binding: VpnConnectivityCheckLogBinding) {
        trackConnectivityCheck(binding.vpnConnectivityCheck())
    }
    fun trackNetworkDiagnostic(binding: VpnNetworkDiagnosticLogBinding) {
        trackNetworkDiagnostic(binding.vpnNetworkDiagnostic())
    }
    fun trackQualitySample(binding: VpnQualitySampleLogBinding) {
        trackQualitySample(binding.vpnQualitySample())
    }
    fun trackDisconnection(binding: VpnDisconnectionLogBinding) {
        trackDisconnection(binding.vpnDisconnection())
    }
    fun trackSessionSummary(binding: VpnSessionSummaryLogBinding) {
        trackSessionSummary(binding.vpnSessionSummary())
    }

    /**
     * mapOf keeps insertion order and keeps keys whose value is null, so an omitted configVersion
     * still appears as a key mapped to null. Passing it null with durationMs 120 gives five
     * entries, the last being config_version to null. Each enum contributes its .value string.
     */
    fun trackPermissionResult(vpnSessionId: String, permissionStatus: VpnPermissionStatus, permissionSource: VpnPermissionSource, durationMs: Long, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_PERMISSION_RESULT, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_PERMISSION_STATUS to permissionStatus.value, KEY_PERMISSION_SOURCE to permissionSource.value, KEY_DURATION_MS to durationMs, KEY_CONFIG_VERSION to configVersion))
    }

    /**
     * Every params overload forwards each field by name, so a change to the field order of a
     * params class or a positional signature cannot swap two same-typed values. A field added to a
     * params class still has to be forwarded here by hand.
     */
    fun trackPermissionResult(params: VpnPermissionResultParams) {
        trackPermissionResult(
            vpnSessionId = params.vpnSessionId,
            permissionStatus = params.permissionStatus,
            permissionSource = params.permissionSource,
            durationMs = params.durationMs,
            configVersion = params.configVersion
        )
    }

    /**
     * Only resultStatus and durationMs are required. Each nullable enum goes through ?.value, so
     * an absent configSource, configStage or configScope becomes a null entry rather than being
     * dropped. isFinalConfig is passed as given, with null meaning not reported rather than false.
     */
    fun trackConfigFetchResult(vpnSessionId: String? = null, requestTraceId: String? = null, configVersion: String? = null, configSource: VpnConfigSource? = null, configStage: VpnConfigStage? = null, configScope: VpnConfigScope? = null, isFinalConfig: Boolean? = null, resultStatus: VpnResultStatus, durationMs: Long, errorCode: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_CONFIG_FETCH_RESULT, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_REQUEST_TRACE_ID to requestTraceId, KEY_CONFIG_VERSION to configVersion, KEY_CONFIG_SOURCE to configSource?.value, KEY_CONFIG_STAGE to configStage?.value, KEY_CONFIG_SCOPE to configScope?.value, KEY_IS_FINAL_CONFIG to isFinalConfig, KEY_RESULT_STATUS to resultStatus.value, KEY_DURATION_MS to durationMs, KEY_ERROR_CODE to errorCode))
    }

    fun trackConfigFetchResult(params: VpnConfigFetchResultParams) {
        trackConfigFetchResult(
            vpnSessionId = params.vpnSessionId,
            requestTraceId = params.requestTraceId,
            configVersion = params.configVersion,
            configSource = params.configSource,
            configStage = params.configStage,
            configScope = params.configScope,
            isFinalConfig = params.isFinalConfig,
            resultStatus = params.resultStatus,
            durationMs = params.durationMs,
            errorCode = params.errorCode
        )
    }

    /**
     * probeId and serverId are required, but this event has no connection id key at all. latencyMs
     * and packetLossPct are passed through unchanged, with no range check, so a percentage may be
     * sent as given, for example 2.5.
     */
    fun trackServerProbeResult(vpnSessionId: String, probeId: String, serverId: String, providerName: String? = null, nodeRegion: String? = null, protocol: VpnProtocol? = null, transport: VpnTransport? = null, port: Int? = null, probeResult: VpnProbeResult, latencyMs: Long? = null, packetLossPct: Double? = null, errorStage: String? = null, errorCode: String? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_SERVER_PROBE_RESULT, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_PROBE_ID to probeId, KEY_SERVER_ID to serverId, KEY_PROVIDER_NAME to providerName, KEY_NODE_REGION to nodeRegion, KEY_PROTOCOL to protocol?.value, KEY_TRANSPORT to transport?.value, KEY_PORT to port, KEY_PROBE_RESULT to probeResult.value, KEY_LATENCY_MS to latencyMs, KEY_PACKET_LOSS_PCT to packetLossPct, KEY_ERROR_STAGE to errorStage, KEY_ERROR_CODE to errorCode, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackServerProbeResult(params: VpnServerProbeResultParams) {
        trackServerProbeResult(
            vpnSessionId = params.vpnSessionId,
            probeId = params.probeId,
            serverId = params.serverId,
            providerName = params.providerName,
            nodeRegion = params.nodeRegion,
            protocol = params.protocol,
            transport = params.transport,
            port = params.port,
            probeResult = params.probeResult,
            latencyMs = params.latencyMs,
            packetLossPct = params.packetLossPct,
            errorStage = params.errorStage,
            errorCode = params.errorCode,
            configVersion = params.configVersion
        )
    }

    /**
     * Unlike the server probe, this event may carry a connection id. runtimeUsable is a non-null
     * Boolean, so every node probe event reports it as true or false. candidateIndex is passed
     * through with no bound check.
     */
    fun trackNodeProbeResult(vpnSessionId: String, connectionId: String? = null, probeId: String, probeRole: VpnNodeProbeRole, candidateIndex: Int? = null, serverId: String, protocol: VpnProtocol? = null, transport: VpnTransport? = null, probeResult: VpnProbeResult, runtimeUsable: Boolean, latencyMs: Long? = null, errorStage: String? = null, errorCode: String? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_NODE_PROBE_RESULT, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_PROBE_ID to probeId, KEY_PROBE_ROLE to probeRole.value, KEY_CANDIDATE_INDEX to candidateIndex, KEY_SERVER_ID to serverId, KEY_PROTOCOL to protocol?.value, KEY_TRANSPORT to transport?.value, KEY_PROBE_RESULT to probeResult.value, KEY_RUNTIME_USABLE to runtimeUsable, KEY_LATENCY_MS to latencyMs, KEY_ERROR_STAGE to errorStage, KEY_ERROR_CODE to errorCode, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackNodeProbeResult(params: VpnNodeProbeResultParams) {
        trackNodeProbeResult(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            probeId = params.probeId,
            probeRole = params.probeRole,
            candidateIndex = params.candidateIndex,
            serverId = params.serverId,
            protocol = params.protocol,
            transport = params.transport,
            probeResult = params.probeResult,
            runtimeUsable = params.runtimeUsable,
            latencyMs = params.latencyMs,
            errorStage = params.errorStage,
            errorCode = params.errorCode,
            configVersion = params.configVersion
        )
    }

    /**
     * selectionMode is the only required enum. selectionScoreBucket is an enum, so only its .value
     * reaches the map. The socks session index and id are independent arguments that are not
     * cross-checked.
     */
    fun trackNodeSelected(vpnSessionId: String, serverId: String, providerName: String? = null, nodeRegion: String? = null, selectionMode: VpnSelectionMode, protocol: VpnProtocol? = null, transport: VpnTransport? = null, port: Int? = null, candidateCount: Int? = null, selectionScoreBucket: VpnSelectionScoreBucket? = null, selectedChildOutbound: String? = null, socksSessionIndex: Int? = null, socksSessionId: String? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_NODE_SELECTED, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_SERVER_ID to serverId, KEY_PROVIDER_NAME to providerName, KEY_NODE_REGION to nodeRegion, KEY_SELECTION_MODE to selectionMode.value, KEY_PROTOCOL to protocol?.value, KEY_TRANSPORT to transport?.value, KEY_PORT to port, KEY_CANDIDATE_COUNT to candidateCount, KEY_SELECTION_SCORE_BUCKET to selectionScoreBucket?.value, KEY_SELECTED_CHILD_OUTBOUND to selectedChildOutbound, KEY_SOCKS_SESSION_INDEX to socksSessionIndex, KEY_SOCKS_SESSION_ID to socksSessionId, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackNodeSelected(params: VpnNodeSelectedParams) {
        trackNodeSelected(
            vpnSessionId = params.vpnSessionId,
            serverId = params.serverId,
            providerName = params.providerName,
            nodeRegion = params.nodeRegion,
            selectionMode = params.selectionMode,
            protocol = params.protocol,
            transport = params.transport,
            port = params.port,
            candidateCount = params.candidateCount,
            selectionScoreBucket = params.selectionScoreBucket,
            selectedChildOutbound = params.selectedChildOutbound,
            socksSessionIndex = params.socksSessionIndex,
            socksSessionId = params.socksSessionId,
            configVersion = params.configVersion
        )
    }

    /**
     * retryIndex and fallbackIndex default to 0 and cannot be null, so a start event that leaves
     * them out reports 0. The phase and result events default the same keys to null instead. For
     * example, a first attempt with no fallback sends retry_index 0 and fallback_index 0.
     */
    fun trackConnectionStart(vpnSessionId: String, connectionId: String, triggerType: VpnConnectionTriggerType, retryIndex: Int = 0, fallbackIndex: Int = 0, serverId: String? = null, providerName: String? = null, nodeRegion: String? = null, protocol: VpnProtocol? = null, transport: VpnTransport? = null, port: Int? = null, obfuscationMode: String? = null, ipFamily: VpnIpFamily? = null, routeMode: VpnRouteMode? = null, mtu: Int? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_CONNECTION_START, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_TRIGGER_TYPE to triggerType.value, KEY_RETRY_INDEX to retryIndex, KEY_FALLBACK_INDEX to fallbackIndex, KEY_SERVER_ID to serverId, KEY_PROVIDER_NAME to providerName, KEY_NODE_REGION to nodeRegion, KEY_PROTOCOL to protocol?.value, KEY_TRANSPORT to transport?.value, KEY_PORT to port, KEY_OBFUSCATION_MODE to obfuscationMode, KEY_IP_FAMILY to ipFamily?.value, KEY_ROUTE_MODE to routeMode?.value, KEY_MTU to mtu, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackConnectionStart(params: VpnConnectionStartParams) {
        trackConnectionStart(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            triggerType = params.triggerType,
            retryIndex = params.retryIndex,
            fallbackIndex = params.fallbackIndex,
            serverId = params.serverId,
            providerName = params.providerName,
            nodeRegion = params.nodeRegion,
            protocol = params.protocol,
            transport = params.transport,
            port = params.port,
            obfuscationMode = params.obfuscationMode,
            ipFamily = params.ipFamily,
            routeMode = params.routeMode,
            mtu = params.mtu,
            configVersion = params.configVersion
        )
    }

    /**
     * phaseName and phaseResult are both required enums reduced to their .value. durationMs is
     * assumed to cover this phase alone, and this class does not sum phases into the result event.
     */
    fun trackConnectionPhase(vpnSessionId: String, connectionId: String, phaseName: VpnConnectionPhaseName, phaseResult: VpnPhaseResult, durationMs: Long, errorCategory: String? = null, errorCode: String? = null, serverId: String? = null, protocol: VpnProtocol? = null, retryIndex: Int? = null, fallbackIndex: Int? = null, restrictionSignal: String? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_CONNECTION_PHASE, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_PHASE_NAME to phaseName.value, KEY_PHASE_RESULT to phaseResult.value, KEY_DURATION_MS to durationMs, KEY_ERROR_CATEGORY to errorCategory, KEY_ERROR_CODE to errorCode, KEY_SERVER_ID to serverId, KEY_PROTOCOL to protocol?.value, KEY_RETRY_INDEX to retryIndex, KEY_FALLBACK_INDEX to fallbackIndex, KEY_RESTRICTION_SIGNAL to restrictionSignal, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackConnectionPhase(params: VpnConnectionPhaseParams) {
        trackConnectionPhase(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            phaseName = params.phaseName,
            phaseResult = params.phaseResult,
            durationMs = params.durationMs,
            errorCategory = params.errorCategory,
            errorCode = params.errorCode,
            serverId = params.serverId,
            protocol = params.protocol,
            retryIndex = params.retryIndex,
            fallbackIndex = params.fallbackIndex,
            restrictionSignal = params.restrictionSignal,
            configVersion = params.configVersion
        )
    }

    /**
     * fallbackIndex is required, while each from/to pair of protocol, transport and server id is
     * optional on its own. A switch of transport alone can therefore be reported with null
     * protocols. No config version is sent.
     */
    fun trackProtocolFallback(vpnSessionId: String, connectionId: String, fallbackIndex: Int, fromProtocol: VpnProtocol? = null, toProtocol: VpnProtocol? = null, fromTransport: VpnTransport? = null, toTransport: VpnTransport? = null, fallbackReason: VpnFallbackReason, fromServerId: String? = null, toServerId: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_PROTOCOL_FALLBACK, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_FALLBACK_INDEX to fallbackIndex, KEY_FROM_PROTOCOL to fromProtocol?.value, KEY_TO_PROTOCOL to toProtocol?.value, KEY_FROM_TRANSPORT to fromTransport?.value, KEY_TO_TRANSPORT to toTransport?.value, KEY_FALLBACK_REASON to fallbackReason.value, KEY_FROM_SERVER_ID to fromServerId, KEY_TO_SERVER_ID to toServerId))
    }

    fun trackProtocolFallback(params: VpnProtocolFallbackParams) {
        trackProtocolFallback(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            fallbackIndex = params.fallbackIndex,
            fromProtocol = params.fromProtocol,
            toProtocol = params.toProtocol,
            fromTransport = params.fromTransport,
            toTransport = params.toTransport,
            fallbackReason = params.fallbackReason,
            fromServerId = params.fromServerId,
            toServerId = params.toServerId
        )
    }

    /**
     * connectionId comes first and vpnSessionId is optional here, which is the reverse of most
     * events. A positional call copied from another event could place these strings wrongly, which
     * the named forwarding in the params overload avoids.
     */
    fun trackConnectionResult(connectionId: String, vpnStatus: VpnConnectionTerminalStatus, triggerType: VpnConnectionResultTriggerType, nodeRegion: String? = null, durationMs: Long, errorCode: String? = null, vpnSessionId: String? = null, serverId: String? = null, providerName: String? = null, protocol: VpnProtocol? = null, transport: VpnTransport? = null, retryIndex: Int? = null, fallbackIndex: Int? = null, errorStage: String? = null, errorCategory: String? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_CONNECTION_RESULT, mapOf(KEY_CONNECTION_ID to connectionId, KEY_VPN_STATUS to vpnStatus.value, KEY_TRIGGER_TYPE to triggerType.value, KEY_NODE_REGION to nodeRegion, KEY_DURATION_MS to durationMs, KEY_ERROR_CODE to errorCode, KEY_VPN_SESSION_ID to vpnSessionId, KEY_SERVER_ID to serverId, KEY_PROVIDER_NAME to providerName, KEY_PROTOCOL to protocol?.value, KEY_TRANSPORT to transport?.value, KEY_RETRY_INDEX to retryIndex, KEY_FALLBACK_INDEX to fallbackIndex, KEY_ERROR_STAGE to errorStage, KEY_ERROR_CATEGORY to errorCategory, KEY_CONFIG_VERSION to configVersion))
    }

    /**
     * Argument order here follows the positional signature above, which begins with the connection
     * id rather than the session id.
     */
    fun trackConnectionResult(params: VpnConnectionResultParams) {
        trackConnectionResult(
            connectionId = params.connectionId,
            vpnStatus = params.vpnStatus,
            triggerType = params.triggerType,
            nodeRegion = params.nodeRegion,
            durationMs = params.durationMs,
            errorCode = params.errorCode,
            vpnSessionId = params.vpnSessionId,
            serverId = params.serverId,
            providerName = params.providerName,
            protocol = params.protocol,
            transport = params.transport,
            retryIndex = params.retryIndex,
            fallbackIndex = params.fallbackIndex,
            errorStage = params.errorStage,
            errorCategory = params.errorCategory,
            configVersion = params.configVersion
        )
    }

    /**
     * ipChanged is reported exactly as given and is never worked out from ipBeforeConnect and
     * ipAfterConnect. Raw addresses and ipHash are separate optional entries, so any of them can
     * be sent or left null alone. asn is an Int and countryCode a free string with no format
     * check.
     */
    fun trackIpProbeResult(vpnSessionId: String, probeStage: VpnIpProbeStage, probeResult: VpnIpProbeResult, durationMs: Long, ipBeforeConnect: String? = null, ipAfterConnect: String? = null, ipAdConnect: String? = null, ipFamily: VpnIpFamily? = null, ipChanged: Boolean? = null, errorCode: String? = null, ipHash: String? = null, countryCode: String? = null, asn: Int? = null, isp: String? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_IP_PROBE_RESULT, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_PROBE_STAGE to probeStage.value, KEY_PROBE_RESULT to probeResult.value, KEY_DURATION_MS to durationMs, KEY_IP_BEFORE_CONNECT to ipBeforeConnect, KEY_IP_AFTER_CONNECT to ipAfterConnect, KEY_IP_AD_CONNECT to ipAdConnect, KEY_IP_FAMILY to ipFamily?.value, KEY_IP_CHANGED to ipChanged, KEY_ERROR_CODE to errorCode, KEY_IP_HASH to ipHash, KEY_COUNTRY_CODE to countryCode, KEY_ASN to asn, KEY_ISP to isp, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackIpProbeResult(params: VpnIpProbeResultParams) {
        trackIpProbeResult(
            vpnSessionId = params.vpnSessionId,
            probeStage = params.probeStage,
            probeResult = params.probeResult,
            durationMs = params.durationMs,
            ipBeforeConnect = params.ipBeforeConnect,
            ipAfterConnect = params.ipAfterConnect,
            ipAdConnect = params.ipAdConnect,
            ipFamily = params.ipFamily,
            ipChanged = params.ipChanged,
            errorCode = params.errorCode,
            ipHash = params.ipHash,
            countryCode = params.countryCode,
            asn = params.asn,
            isp = params.isp,
            configVersion = params.configVersion
        )
    }

    /**
     * checkType and resultStatus are required enums. httpStatusClass and dnsResult are free
     * strings, and routedThroughVpn is a nullable Boolean that stays null when not supplied.
     */
    fun trackConnectivityCheck(vpnSessionId: String, connectionId: String, checkType: VpnConnectivityCheckType, targetId: String? = null, resultStatus: VpnResultStatus, durationMs: Long, httpStatusClass: String? = null, dnsResult: String? = null, routedThroughVpn: Boolean? = null, errorCode: String? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_CONNECTIVITY_CHECK, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_CHECK_TYPE to checkType.value, KEY_TARGET_ID to targetId, KEY_RESULT_STATUS to resultStatus.value, KEY_DURATION_MS to durationMs, KEY_HTTP_STATUS_CLASS to httpStatusClass, KEY_DNS_RESULT to dnsResult, KEY_ROUTED_THROUGH_VPN to routedThroughVpn, KEY_ERROR_CODE to errorCode, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackConnectivityCheck(params: VpnConnectivityCheckParams) {
        trackConnectivityCheck(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            checkType = params.checkType,
            targetId = params.targetId,
            resultStatus = params.resultStatus,
            durationMs = params.durationMs,
            httpStatusClass = params.httpStatusClass,
            dnsResult = params.dnsResult,
            routedThroughVpn = params.routedThroughVpn,
            errorCode = params.errorCode,
            configVersion = params.configVersion
        )
    }

    /**
     * With seventeen arguments, this is the widest event here. resultStatus has type
     * VpnNetworkDiagnosticResult but is written under the same result_status key as
     * VpnResultStatus elsewhere. detectedMtu and clockSkewMs are passed without range checks, so a
     * negative skew is sent as given.
     */
    fun trackNetworkDiagnostic(vpnSessionId: String, connectionId: String? = null, diagnosticId: String, testType: VpnNetworkDiagnosticTestType, targetId: String? = null, resultStatus: VpnNetworkDiagnosticResult, durationMs: Long, dnsProvider: VpnDnsProvider? = null, dnsServer: String? = null, errorCode: String? = null, restrictionSignal: String? = null, ipFamily: VpnIpFamily? = null, detectedMtu: Int? = null, clockSkewMs: Long? = null, configVersion: String? = null, matchedRoute: String? = null, selectedChildOutbound: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_NETWORK_DIAGNOSTIC, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_DIAGNOSTIC_ID to diagnosticId, KEY_TEST_TYPE to testType.value, KEY_TARGET_ID to targetId, KEY_RESULT_STATUS to resultStatus.value, KEY_DURATION_MS to durationMs, KEY_DNS_PROVIDER to dnsProvider?.value, KEY_DNS_SERVER to dnsServer, KEY_ERROR_CODE to errorCode, KEY_RESTRICTION_SIGNAL to restrictionSignal, KEY_IP_FAMILY to ipFamily?.value, KEY_DETECTED_MTU to detectedMtu, KEY_CLOCK_SKEW_MS to clockSkewMs, KEY_CONFIG_VERSION to configVersion, KEY_MATCHED_ROUTE to matchedRoute, KEY_SELECTED_CHILD_OUTBOUND to selectedChildOutbound))
    }

    fun trackNetworkDiagnostic(params: VpnNetworkDiagnosticParams) {
        trackNetworkDiagnostic(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            diagnosticId = params.diagnosticId,
            testType = params.testType,
            targetId = params.targetId,
            resultStatus = params.resultStatus,
            durationMs = params.durationMs,
            dnsProvider = params.dnsProvider,
            dnsServer = params.dnsServer,
            errorCode = params.errorCode,
            restrictionSignal = params.restrictionSignal,
            ipFamily = params.ipFamily,
            detectedMtu = params.detectedMtu,
            clockSkewMs = params.clockSkewMs,
            configVersion = params.configVersion,
            matchedRoute = params.matchedRoute,
            selectedChildOutbound = params.selectedChildOutbound
        )
    }

    /**
     * sampleSeq is required but not kept or checked here, so the caller must increase it itself.
     * Repeats or gaps are sent as given. Throughput and byte counters are independent optional
     * Longs.
     */
    fun trackQualitySample(vpnSessionId: String, connectionId: String, sampleReason: VpnQualitySampleReason, sampleSeq: Int, latencyMs: Long? = null, jitterMs: Long? = null, packetLossPct: Double? = null, downloadKbps: Long? = null, uploadKbps: Long? = null, rxBytes: Long? = null, txBytes: Long? = null, qualityStatus: VpnQualityStatus? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_QUALITY_SAMPLE, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_SAMPLE_REASON to sampleReason.value, KEY_SAMPLE_SEQ to sampleSeq, KEY_LATENCY_MS to latencyMs, KEY_JITTER_MS to jitterMs, KEY_PACKET_LOSS_PCT to packetLossPct, KEY_DOWNLOAD_KBPS to downloadKbps, KEY_UPLOAD_KBPS to uploadKbps, KEY_RX_BYTES to rxBytes, KEY_TX_BYTES to txBytes, KEY_QUALITY_STATUS to qualityStatus?.value, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackQualitySample(params: VpnQualitySampleParams) {
        trackQualitySample(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            sampleReason = params.sampleReason,
            sampleSeq = params.sampleSeq,
            latencyMs = params.latencyMs,
            jitterMs = params.jitterMs,
            packetLossPct = params.packetLossPct,
            downloadKbps = params.downloadKbps,
            uploadKbps = params.uploadKbps,
            rxBytes = params.rxBytes,
            txBytes = params.txBytes,
            qualityStatus = params.qualityStatus,
            configVersion = params.configVersion
        )
    }

    /**
     * trafficBytes is required and non-null here but optional in the summary event. The
     * disconnection and summary events share VpnTelemetryDisconnectReason, so one value can be
     * passed to both.
     */
    fun trackDisconnection(connectionId: String, disconnectReason: VpnTelemetryDisconnectReason, connectedDurationMs: Long, trafficBytes: Long, nodeRegion: String? = null, vpnSessionId: String? = null, serverId: String? = null, protocol: VpnProtocol? = null, transport: VpnTransport? = null, networkType: String? = null, reconnectCount: Int? = null, networkChangeCount: Int? = null, lastQualityStatus: VpnQualityStatus? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_DISCONNECTION, mapOf(KEY_CONNECTION_ID to connectionId, KEY_DISCONNECT_REASON to disconnectReason.value, KEY_CONNECTED_DURATION_MS to connectedDurationMs, KEY_TRAFFIC_BYTES to trafficBytes, KEY_NODE_REGION to nodeRegion, KEY_VPN_SESSION_ID to vpnSessionId, KEY_SERVER_ID to serverId, KEY_PROTOCOL to protocol?.value, KEY_TRANSPORT to transport?.value, KEY_NETWORK_TYPE to networkType, KEY_RECONNECT_COUNT to reconnectCount, KEY_NETWORK_CHANGE_COUNT to networkChangeCount, KEY_LAST_QUALITY_STATUS to lastQualityStatus?.value, KEY_CONFIG_VERSION to configVersion))
    }

    fun trackDisconnection(params: VpnDisconnectionParams) {
        trackDisconnection(
            connectionId = params.connectionId,
            disconnectReason = params.disconnectReason,
            connectedDurationMs = params.connectedDurationMs,
            trafficBytes = params.trafficBytes,
            nodeRegion = params.nodeRegion,
            vpnSessionId = params.vpnSessionId,
            serverId = params.serverId,
            protocol = params.protocol,
            transport = params.transport,
            networkType = params.networkType,
            reconnectCount = params.reconnectCount,
            networkChangeCount = params.networkChangeCount,
            lastQualityStatus = params.lastQualityStatus,
            configVersion = params.configVersion
        )
    }

    /**
     * Every aggregate, including avgLatencyMs, p95LatencyMs and avgPacketLossPct, is taken as
     * given and not computed. The session state is not read or cleared, so clearSession must still
     * be called separately afterwards.
     */
    fun trackSessionSummary(vpnSessionId: String, connectionId: String, connectedDurationMs: Long, disconnectReason: VpnTelemetryDisconnectReason, reconnectCount: Int? = null, fallbackCount: Int? = null, networkChangeCount: Int? = null, qualitySampleCount: Int? = null, avgLatencyMs: Long? = null, p95LatencyMs: Long? = null, avgPacketLossPct: Double? = null, trafficBytes: Long? = null, configVersion: String? = null) {
        AdFlowTelemetry.emitEvent(EVENT_VPN_SESSION_SUMMARY, mapOf(KEY_VPN_SESSION_ID to vpnSessionId, KEY_CONNECTION_ID to connectionId, KEY_CONNECTED_DURATION_MS to connectedDurationMs, KEY_DISCONNECT_REASON to disconnectReason.value, KEY_RECONNECT_COUNT to reconnectCount, KEY_FALLBACK_COUNT to fallbackCount, KEY_NETWORK_CHANGE_COUNT to networkChangeCount, KEY_QUALITY_SAMPLE_COUNT to qualitySampleCount, KEY_AVG_LATENCY_MS to avgLatencyMs, KEY_P95_LATENCY_MS to p95LatencyMs, KEY_AVG_PACKET_LOSS_PCT to avgPacketLossPct, KEY_TRAFFIC_BYTES to trafficBytes, KEY_CONFIG_VERSION to configVersion))
    }

    /**
     * Forwards all thirteen fields by name. Nothing is filled in from currentSession, so the
     * params object alone decides the ids this summary carries.
     */
    fun trackSessionSummary(params: VpnSessionSummaryParams) {
        trackSessionSummary(
            vpnSessionId = params.vpnSessionId,
            connectionId = params.connectionId,
            connectedDurationMs = params.connectedDurationMs,
            disconnectReason = params.disconnectReason,
            reconnectCount = params.reconnectCount,
            fallbackCount = params.fallbackCount,
            networkChangeCount = params.networkChangeCount,
            qualitySampleCount = params.qualitySampleCount,
            avgLatencyMs = params.avgLatencyMs,
            p95LatencyMs = params.p95LatencyMs,
            avgPacketLossPct = params.avgPacketLossPct,
            trafficBytes = params.trafficBytes,
            configVersion = params.configVersion
        )
    }
}
