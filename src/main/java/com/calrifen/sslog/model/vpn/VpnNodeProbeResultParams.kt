/*
 * Carries the outcome of probing one server for a VPN session; the nullable fields, such as
 * latency and error details, have no defaults and so must be passed explicitly.
 */
package com.calrifen.sslog.model.vpn

data class VpnNodeProbeResultParams(
    val vpnSessionId: String,
    val connectionId: String?,
    val probeId: String,
    val probeRole: VpnNodeProbeRole,
    val candidateIndex: Int?,
    val serverId: String,
    val protocol: VpnProtocol?,
    val transport: VpnTransport?,
    val probeResult: VpnProbeResult,
    val runtimeUsable: Boolean,
    val latencyMs: Long?,
    val errorStage: String?,
    val errorCode: String?,
    val configVersion: String?,
)
