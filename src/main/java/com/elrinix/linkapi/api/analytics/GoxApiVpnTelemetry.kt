/*
 * Turns VPN lifecycle callbacks into telemetry events for the SSLogApi VPN session tracker. It
 * also sends attribution events through GoxApiAFManager and reports each connection result to the
 * backend repository. A connect attempt opens a session in beginConnect or onConnecting and
 * records its start. Permission denial, probe outcomes and disconnects all lead into
 * onConnectionResult, which reports only once per session because it checks and sets the session's
 * connectionResultReported flag. onDisconnected reports the disconnection and session summary
 * once, then clears the session so the next connect starts a new one. State lives partly in the
 * SSLogApi current session and partly in three private fields holding start timestamps and whether
 * the start event was sent.
 */
package com.elrinix.linkapi.api.analytics

import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.request.GoxApiRepository
import com.elrinix.linkapi.api.request.bean.GoxApiNodeReport
import com.elrinix.linkapi.api.utils.GoxApiCoroutineScope
import com.elrinix.linkbox.common.GoxBoxSpeedTest
import com.elrinix.linkbox.common.event.data.GoxBoxVpnDisconnectReason
import com.elrinix.linkbox.core.GoxBoxDiagnostics
import com.elrinix.linkbox.core.GoxBoxVpnSdk
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.common.ActionResult
import com.calrifen.sslog.model.vpn.VPNCoreAction
import com.calrifen.sslog.model.vpn.VpnConnectionPhaseName
import com.calrifen.sslog.model.vpn.VpnConnectionResultTriggerType
import com.calrifen.sslog.model.vpn.VpnConnectionTerminalStatus
import com.calrifen.sslog.model.vpn.VpnConnectionTriggerType
import com.calrifen.sslog.model.vpn.VpnConnectivityCheckType
import com.calrifen.sslog.model.vpn.VpnIpFamily
import com.calrifen.sslog.model.vpn.VpnIpProbeResult
import com.calrifen.sslog.model.vpn.VpnIpProbeStage
import com.calrifen.sslog.model.vpn.VpnPermissionSource
import com.calrifen.sslog.model.vpn.VpnPermissionStatus
import com.calrifen.sslog.model.vpn.VpnPhaseResult
import com.calrifen.sslog.model.vpn.VpnProbeResult
import com.calrifen.sslog.model.vpn.VpnProtocol
import com.calrifen.sslog.model.vpn.VpnResultStatus
import com.calrifen.sslog.model.vpn.VpnRouteMode
import com.calrifen.sslog.model.vpn.VpnSelectionMode
import com.calrifen.sslog.model.vpn.VpnTelemetryDisconnectReason
import com.calrifen.sslog.model.vpn.VpnTransport
import com.calrifen.sslog.model.vpn.VpnType
import java.util.Locale

/**
 * Singleton, so the timestamps and the start flag below are shared by every caller across connect
 * attempts.
 */
object GoxApiVpnTelemetry {
    /**
     * Built on first use, which is the first backend report of a connection result.
     */
    private val repository by lazy { GoxApiRepository() }

    /**
     * Set by onPermissionRequested. While it is still 0, elapsed reports the permission duration
     * as 0.
     */
    private var permissionRequestAtMs: Long = 0L
    /**
     * Reset by beginConnect and again when the start event is sent. onDiagnostic measures its
     * duration from here.
     */
    private var connectionStartAtMs: Long = 0L
    /**
     * Lets onConnecting send the start event only once per session. beginConnect and
     * onDisconnected clear it so the next attempt can report again.
     */
    private var connectionStartReported: Boolean = false

    /**
     * Opens a new telemetry session and reports the chosen node. Callers may invoke it repeatedly,
     * because an unfinished session makes it a no-op.
     */
    fun beginConnect(node: GoxApiNode?, vpnType: VpnType = VpnType.CONNECT) {
        // A session that has not yet reported its result or disconnection is kept.
        val currentSession = SSLogApi.vpn.currentSession
        if (currentSession != null && !currentSession.connectionResultReported && !currentSession.disconnectionReported) {
            return
        }

        val connectionId = SSLogApi.vpn.newConnectionId()
        // The session id is derived from the connection id, so "ss_vpn_abc" becomes
        // "ss_vpn_session_abc" and the two ids stay paired.
        val sessionId = connectionId.replace("ss_vpn_", "ss_vpn_session_")
        SSLogApi.vpn.startSession(
            vpnSessionId = sessionId,
            connectionId = connectionId,
            vpnType = vpnType,
            nodeName = node?.name.orEmpty(),
            nodeCode = node?.parentName.orEmpty(),
        )
        connectionStartAtMs = System.currentTimeMillis()
        connectionStartReported = false
        // The selection mode is MANUAL when the node matches GoxApiCoreApp.localNode by id,
        // otherwise AUTO.
        trackNodeSelected(node, selectionMode(node))
    }

    /**
     * Marks the start of the permission prompt so onPermissionResult can report how long the user
     * took.
     */
    fun onPermissionRequested() {
        permissionRequestAtMs = System.currentTimeMillis()
    }

    /**
     * A denial ends the attempt at once with PERMISSION_DENIED. That status later maps to a
     * CANCELLED phase and a BLOCKED core action.
     */
    fun onPermissionResult(granted: Boolean) {
        SSLogApi.vpn.trackPermissionResult(
            vpnSessionId = sessionId(),
            permissionStatus = if (granted) VpnPermissionStatus.GRANTED else VpnPermissionStatus.DENIED,
            permissionSource = VpnPermissionSource.MANUAL_CONNECT,
            durationMs = elapsed(permissionRequestAtMs),
            configVersion = configVersion(),
        )
        if (!granted) {
            onConnectionResult(VpnConnectionTerminalStatus.PERMISSION_DENIED, "permission_denied", "permission")
        }
    }

    fun onConnecting(node: GoxApiNode?) {
        // Ensures a session exists. When a session is still open it is reused, so the start event
        // below attaches to it.
        beginConnect(node)
        if (connectionStartReported) return
        connectionStartReported = true
        // Restarting the clock here makes later connectivity-check durations count from the start
        // event, not from beginConnect.
        connectionStartAtMs = System.currentTimeMillis()
        val session = SSLogApi.vpn.currentSession
        SSLogApi.vpn.trackConnectionStart(
            vpnSessionId = sessionId(),
            connectionId = connectionId(),
            triggerType = triggerType(session?.vpnType ?: VpnType.CONNECT.code),
            retryIndex = if (session?.vpnType == VpnType.RECONNECT.code) 1 else 0,
            serverId = serverId(node),
            providerName = "gox",
            nodeRegion = node?.parentName,
            protocol = protocol(node),
            transport = VpnTransport.UNKNOWN,
            port = node?.port,
            ipFamily = VpnIpFamily.IPV4,
            routeMode = VpnRouteMode.FULL_TUNNEL,
            configVersion = configVersion(),
        )
        GoxApiAFManager.trackVpnConnectStart(node?.parentName)
    }

    /**
     * Only the first probe outcome of a session counts; later calls return once the result flag is
     * set.
     */
    fun onProbeResult(ok: Boolean, details: String, stage: GoxBoxDiagnostics.Stage?) {
        val session = SSLogApi.vpn.currentSession ?: return
        if (session.connectionResultReported) return
        // Stored so onConnectionResult can use this positive connect time instead of recomputing
        // it.
        session.connectMs = elapsed(session.vpnStartTime)
        if (ok) {
            // An earlier connected time is kept, so a late probe does not move it forward.
            if (session.vpnConnectedTime <= 0L) {
                session.vpnConnectedTime = System.currentTimeMillis()
            }
            onConnectionResult(VpnConnectionTerminalStatus.SUCCESS, null, null)
        } else {
            // Blank details become "main_probe_failed", which also goes in as the error category
            // instead of the default "connect_failed".
            val message = details.ifBlank { "main_probe_failed" }
            session.vpnErrorMsg = message
            onConnectionResult(VpnConnectionTerminalStatus.FAILED, message, probeErrorStage(stage), "main_probe_failed")
        }
    }

    /**
     * Not gated on a session. Without one, sessionId() and connectionId() return freshly generated
     * ids for this single event.
     */
    fun onDiagnostic(ok: Boolean, details: String) {
        SSLogApi.vpn.trackConnectivityCheck(
            vpnSessionId = sessionId(),
            connectionId = connectionId(),
            checkType = VpnConnectivityCheckType.IP_ECHO,
            resultStatus = if (ok) VpnResultStatus.SUCCESS else VpnResultStatus.FAILED,
            durationMs = elapsed(connectionStartAtMs),
            routedThroughVpn = ok,
            errorCode = if (ok) null else details.ifBlank { "connectivity_failed" },
            configVersion = configVersion(),
        )
    }

    fun onDisconnected(
        reason: GoxBoxVpnDisconnectReason?,
        connectedDurationMs: Long,
        trafficBytes: Long,
        node: GoxApiNode?,
    ) {
        // A disconnect callback that arrives while the SDK reports CONNECTING or CONNECTED is
        // ignored, leaving the session open.
        val connectionState = GoxBoxVpnSdk.getCurrentConnectionStatus()
        if (connectionState == GoxBoxVpnSdk.ConnectionState.CONNECTING ||
            connectionState == GoxBoxVpnSdk.ConnectionState.CONNECTED
        ) {
            return
        }

        val session = SSLogApi.vpn.currentSession ?: return
        // The session type is updated before the result below, so resultTriggerType sees it. For
        // example, TIME_LIMIT_REACHED yields trigger TIMEOUT_DISCONNECT with status TIMEOUT.
        when (reason) {
            GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED -> SSLogApi.vpn.updateSessionType(VpnType.TIMEOUT_DISCONNECT)
            GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED -> SSLogApi.vpn.updateSessionType(VpnType.TRAFFIC_DISCONNECT)
            GoxBoxVpnDisconnectReason.USER_REQUESTED -> SSLogApi.vpn.updateSessionType(VpnType.USER_DISCONNECT)
            else -> Unit
        }

        // A disconnect before any result ends the attempt. TRAFFIC_LIMIT_REACHED, other reasons
        // and null give FAILED, and the error code is the lowercased reason name, such as
        // "user_requested", or "unknown".
        if (!session.connectionResultReported) {
            val resultStatus = when (reason) {
                GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED -> VpnConnectionTerminalStatus.TIMEOUT
                GoxBoxVpnDisconnectReason.USER_REQUESTED -> VpnConnectionTerminalStatus.CANCELLED
                else -> VpnConnectionTerminalStatus.FAILED
            }
            onConnectionResult(
                status = resultStatus,
                errorCode = reason?.name?.lowercase(Locale.ROOT) ?: "unknown",
                errorStage = "connect",
            )
        }

        // On a repeat disconnect the session is only cleared, so the disconnection and summary are
        // not sent twice.
        if (session.disconnectionReported) {
            SSLogApi.vpn.clearSession()
            return
        }
        session.disconnectionReported = true

        // A negative connected duration is reported as 0.
        val durationMs = connectedDurationMs.coerceAtLeast(0L)
        SSLogApi.vpn.trackDisconnection(
            connectionId = connectionId(),
            disconnectReason = mapDisconnectReason(reason),
            connectedDurationMs = durationMs,
            trafficBytes = trafficBytes,
            nodeRegion = node?.parentName ?: session.nodeCode,
            vpnSessionId = sessionId(),
            serverId = serverId(node),
            protocol = protocol(node),
            transport = VpnTransport.UNKNOWN,
            configVersion = configVersion(),
        )
        SSLogApi.vpn.trackSessionSummary(
            vpnSessionId = sessionId(),
            connectionId = connectionId(),
            connectedDurationMs = durationMs,
            disconnectReason = mapDisconnectReason(reason),
            reconnectCount = 0,
            trafficBytes = trafficBytes,
            configVersion = configVersion(),
        )
        // The core action is always recorded as SUCCESS; the reason travels only in the error
        // code.
        SSLogApi.basic.trackCoreAction(
            actionName = VPNCoreAction.VPN_DISCONNECT,
            actionResult = ActionResult.SUCCESS,
            durationMs = durationMs,
            errorCode = reason?.name?.lowercase(Locale.ROOT),
        )
        // Clearing both the session and the start flag lets the next beginConnect open a fresh
        // session.
        SSLogApi.vpn.clearSession()
        connectionStartReported = false
    }

    /**
     * Always reported as a manual selection, with a core-action duration of 0.
     */
    fun onNodeSelected(node: GoxApiNode?) {
        trackNodeSelected(node, VpnSelectionMode.MANUAL)
        SSLogApi.basic.trackCoreAction(VPNCoreAction.VPN_NODE_SELECT, ActionResult.SUCCESS, 0L)
    }

    /**
     * A non-positive duration counts as FAILED, and a negative one is sent as 0.
     */
    fun onAddTime(durationMs: Long) {
        SSLogApi.basic.trackCoreAction(
            actionName = VPNCoreAction.VPN_ADD_TIME,
            actionResult = if (durationMs > 0L) ActionResult.SUCCESS else ActionResult.FAILED,
            durationMs = durationMs.coerceAtLeast(0L),
        )
    }

    /**
     * Latency is reported only on success. The server id falls back to the host when the node
     * yields no id, name or host.
     */
    fun onServerProbe(node: GoxApiNode?, host: String, port: Int, latencyMs: Long) {
        // A latency of 6 s or more counts as a timeout.
        val success = latencyMs < GoxBoxSpeedTest.DELAY_TIME_OUT
        SSLogApi.vpn.trackServerProbeResult(
            vpnSessionId = sessionId(),
            probeId = "gox_probe_${System.currentTimeMillis()}",
            serverId = serverId(node).ifBlank { host },
            providerName = "gox",
            nodeRegion = node?.parentName,
            protocol = protocol(node),
            transport = VpnTransport.UNKNOWN,
            port = port,
            probeResult = if (success) VpnProbeResult.SUCCESS else VpnProbeResult.TIMEOUT,
            latencyMs = if (success) latencyMs else null,
            errorStage = if (success) null else "latency_probe",
            errorCode = if (success) null else "timeout",
            configVersion = configVersion(),
        )
    }

    fun onIpProbe(country: String?, durationMs: Long) {
        // Success means a non-blank country. A blank country is still passed through as the
        // country code.
        val ok = !country.isNullOrBlank()
        SSLogApi.vpn.trackIpProbeResult(
            vpnSessionId = sessionId(),
            probeStage = VpnIpProbeStage.AFTER_CONNECT,
            probeResult = if (ok) VpnIpProbeResult.SUCCESS else VpnIpProbeResult.FAILED,
            durationMs = durationMs.coerceAtLeast(0L),
            errorCode = if (ok) null else "ip_probe_failed",
            countryCode = country,
            configVersion = configVersion(),
        )
    }

    /**
     * The single sink for connection outcomes. The flag is set before any tracking, so a
     * re-entrant or second call reports nothing.
     */
    private fun onConnectionResult(
        status: VpnConnectionTerminalStatus,
        errorCode: String?,
        errorStage: String?,
        errorCategory: String? = if (status == VpnConnectionTerminalStatus.SUCCESS) null else "connect_failed",
    ) {
        val session = SSLogApi.vpn.currentSession ?: return
        if (session.connectionResultReported) return
        session.connectionResultReported = true

        // Prefers the positive connectMs set by a probe. Otherwise it uses the time since
        // vpnStartTime, which is the case for a permission denial or a disconnect.
        val durationMs = session.connectMs?.takeIf { it > 0L } ?: elapsed(session.vpnStartTime)
        // Node details come from GoxApiCoreApp.localNode, not from the node passed to earlier
        // callbacks.
        val node = GoxApiCoreApp.localNode
        SSLogApi.vpn.trackConnectionResult(
            connectionId = connectionId(),
            vpnStatus = status,
            triggerType = resultTriggerType(session.vpnType),
            nodeRegion = node?.parentName ?: session.nodeCode,
            durationMs = durationMs,
            errorCode = errorCode,
            vpnSessionId = sessionId(),
            serverId = serverId(node),
            providerName = "gox",
            protocol = protocol(node),
            transport = VpnTransport.UNKNOWN,
            retryIndex = if (session.vpnType == VpnType.RECONNECT.code) 1 else 0,
            errorStage = errorStage,
            errorCategory = errorCategory,
            configVersion = configVersion(),
        )
        SSLogApi.vpn.trackConnectionPhase(
            vpnSessionId = sessionId(),
            connectionId = connectionId(),
            phaseName = VpnConnectionPhaseName.READY,
            phaseResult = when (status) {
                VpnConnectionTerminalStatus.SUCCESS -> VpnPhaseResult.SUCCESS
                VpnConnectionTerminalStatus.CANCELLED, VpnConnectionTerminalStatus.PERMISSION_DENIED -> VpnPhaseResult.CANCELLED
                VpnConnectionTerminalStatus.TIMEOUT -> VpnPhaseResult.TIMEOUT
                else -> VpnPhaseResult.FAILED
            },
            durationMs = durationMs,
            errorCode = errorCode,
            serverId = serverId(node),
            protocol = protocol(node),
            configVersion = configVersion(),
        )
        SSLogApi.basic.trackCoreAction(
            actionName = VPNCoreAction.VPN_CONNECT,
            actionResult = when (status) {
                VpnConnectionTerminalStatus.SUCCESS -> ActionResult.SUCCESS
                VpnConnectionTerminalStatus.PERMISSION_DENIED,
                VpnConnectionTerminalStatus.PROHIBITED,
                -> ActionResult.BLOCKED
                else -> ActionResult.FAILED
            },
            durationMs = durationMs,
            errorCode = errorCode,
        )
        GoxApiAFManager.trackVpnConnectResult(
            success = status == VpnConnectionTerminalStatus.SUCCESS,
            status = status.name.lowercase(Locale.ROOT),
            durationMs = durationMs,
            errorCode = errorCode,
            nodeRegion = node?.parentName ?: session.nodeCode,
            serverId = serverId(node),
        )
        reportConnectionResultToBackend(node, status == VpnConnectionTerminalStatus.SUCCESS, errorCode)
    }

    private fun reportConnectionResultToBackend(node: GoxApiNode?, success: Boolean, errorCode: String?) {
        // Runs off the caller's thread. runCatching catches any repository failure and only prints
        // it, so the telemetry path is never interrupted.
        GoxApiCoroutineScope.runOnBackground {
            runCatching {
                // A missing or non-positive node id is replaced with a fixed fallback id.
                val nodeId = node?.id?.takeIf { it > 0 } ?: 47
                val delay = node?.delay ?: 0L
                repository.reportConnectionResult(
                    GoxApiNodeReport(nodeId, delay, if (success) 100 else 0).apply {
                        status = if (success) "success" else "failed"
                        // Only a failure whose node delay is at or above the timeout is tagged
                        // "node_connect". A failure with no node has delay 0, so it gets
                        // "post_connect_probe".
                        probe_stage = if (success || delay < GoxBoxSpeedTest.DELAY_TIME_OUT) "post_connect_probe" else "node_connect"
                        // The error code is trimmed and capped at 64 characters; on success it is
                        // empty.
                        error_code = if (success) "" else errorCode.orEmpty().trim().take(64)
                    },
                )
            }.onFailure {
                it.printStackTrace()
            }
        }
    }

    /**
     * A node that yields no server id is reported as "unknown".
     */
    private fun trackNodeSelected(node: GoxApiNode?, selectionMode: VpnSelectionMode) {
        SSLogApi.vpn.trackNodeSelected(
            vpnSessionId = sessionId(),
            serverId = serverId(node).ifBlank { "unknown" },
            providerName = "gox",
            nodeRegion = node?.parentName,
            selectionMode = selectionMode,
            protocol = protocol(node),
            transport = VpnTransport.UNKNOWN,
            port = node?.port,
            configVersion = configVersion(),
        )
    }

    private fun selectionMode(node: GoxApiNode?): VpnSelectionMode {
        val localNode = GoxApiCoreApp.localNode
        // Equality is on id, so two distinct node objects with the same id count as the user's own
        // pick.
        return if (node != null && localNode != null && localNode.id == node.id) {
            VpnSelectionMode.MANUAL
        } else {
            VpnSelectionMode.AUTO
        }
    }

    private fun protocol(node: GoxApiNode?): VpnProtocol {
        // The node type and the URI scheme are joined and matched by substring, so order matters.
        // "vless" contains "ss" and "shadowsocks" contains "socks", so the SS check comes after
        // VLESS and before SOCKS.
        val raw = listOfNotNull(node?.type, node?.uri?.substringBefore("://")).joinToString(" ").lowercase(Locale.ROOT)
        return when {
            "vless" in raw -> VpnProtocol.VLESS
            "vmess" in raw -> VpnProtocol.VMESS
            "trojan" in raw -> VpnProtocol.TROJAN
            "hysteria" in raw || "hy2" in raw -> VpnProtocol.HYSTERIA2
            "wireguard" in raw || "wg" in raw -> VpnProtocol.WIREGUARD
            "shadowsocks" in raw || "ss" in raw -> VpnProtocol.SS
            "socks" in raw -> VpnProtocol.SOCKS
            else -> VpnProtocol.UNKNOWN
        }
    }

    private fun triggerType(vpnType: Int): VpnConnectionTriggerType {
        // Every type except RECONNECT, including the disconnect types, counts as a manual trigger.
        return if (vpnType == VpnType.RECONNECT.code) VpnConnectionTriggerType.RETRY else VpnConnectionTriggerType.MANUAL
    }

    private fun resultTriggerType(vpnType: Int): VpnConnectionResultTriggerType {
        // Lets a result reported after a limit-based disconnect carry the matching trigger instead
        // of MANUAL.
        return when (vpnType) {
            VpnType.RECONNECT.code -> VpnConnectionResultTriggerType.RETRY
            VpnType.TIMEOUT_DISCONNECT.code -> VpnConnectionResultTriggerType.TIMEOUT_DISCONNECT
            VpnType.TRAFFIC_DISCONNECT.code -> VpnConnectionResultTriggerType.TRAFFIC_LIMIT_DISCONNECT
            else -> VpnConnectionResultTriggerType.MANUAL
        }
    }

    /**
     * Translates a diagnostics stage into the error-stage string. A null stage and OK both become
     * "main_probe".
     */
    private fun probeErrorStage(stage: GoxBoxDiagnostics.Stage?): String = when (stage) {
        null, GoxBoxDiagnostics.Stage.OK -> "main_probe"
        GoxBoxDiagnostics.Stage.NO_VPN_NETWORK,
        GoxBoxDiagnostics.Stage.VPN_NETWORK_NO_INTERNET_CAPABILITY,
        -> "vpn_network"
        GoxBoxDiagnostics.Stage.VPN_LINK_PROPERTIES_MISSING -> "vpn_route"
        GoxBoxDiagnostics.Stage.DNS_FAILED -> "dns"
        GoxBoxDiagnostics.Stage.TCP_CONNECT_FAILED -> "tcp"
        GoxBoxDiagnostics.Stage.HTTPS_FAILED -> "https"
    }

    /**
     * USER_REQUESTED becomes USER; null and any reason not listed become UNKNOWN.
     */
    private fun mapDisconnectReason(reason: GoxBoxVpnDisconnectReason?): VpnTelemetryDisconnectReason = when (reason) {
        GoxBoxVpnDisconnectReason.TIME_LIMIT_REACHED -> VpnTelemetryDisconnectReason.TIMEOUT
        GoxBoxVpnDisconnectReason.TRAFFIC_LIMIT_REACHED -> VpnTelemetryDisconnectReason.TRAFFIC_LIMIT
        GoxBoxVpnDisconnectReason.USER_REQUESTED -> VpnTelemetryDisconnectReason.USER
        else -> VpnTelemetryDisconnectReason.UNKNOWN
    }

    /**
     * Builds the most specific label available. For example, id 12 with name "Tokyo" gives
     * "12-Tokyo", id 0 with name "A" and host "h" gives "A-h", and a null node gives "".
     */
    private fun serverId(node: GoxApiNode?): String {
        if (node == null) return ""
        val id = node.id?.takeIf { it > 0 }?.toString().orEmpty()
        val name = node.name.orEmpty().trim()
        val host = node.host.orEmpty().trim()
        return when {
            id.isNotEmpty() && name.isNotEmpty() -> "$id-$name"
            id.isNotEmpty() && host.isNotEmpty() -> "$id-$host"
            id.isNotEmpty() -> id
            name.isNotEmpty() && host.isNotEmpty() -> "$name-$host"
            name.isNotEmpty() -> name
            else -> host
        }
    }

    private fun sessionId(): String {
        // Without a session, each call generates a new id, so events sent outside a session do not
        // share an id.
        return SSLogApi.vpn.currentSession?.vpnSessionId ?: SSLogApi.vpn.newConnectionId().replace("ss_vpn_", "ss_vpn_session_")
    }

    private fun connectionId(): String {
        return SSLogApi.vpn.currentSession?.connectionId ?: SSLogApi.vpn.newConnectionId()
    }

    private fun configVersion(): String {
        // Read on every event, so a remote config update shows up in the next event reported.
        return GoxApiRemoteConfig.getInstance().currentConfig.version.toString()
    }

    private fun elapsed(startMs: Long): Long {
        // A zero or negative start time means "not started" and yields 0. A clock that moves
        // backwards is clamped to 0.
        if (startMs <= 0L) return 0L
        return (System.currentTimeMillis() - startMs).coerceAtLeast(0L)
    }
}
