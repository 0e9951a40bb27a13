/*
 * Holds one server probe outcome: session, probe and server IDs and probeResult are required,
 * while server details, measurements, error stage, error code and config version are nullable.
 */
package com.calrifen.sslog.model.vpn

data class VpnServerProbeResultParams(
    val vpnSessionId: String,
    val probeId: String,
    val serverId: String,
    val providerName: String?,
    val nodeRegion: String?,
    val protocol: VpnProtocol?,
    val transport: VpnTransport?,
    val port: Int?,
    val probeResult: VpnProbeResult,
    val latencyMs: Long?,
    val packetLossPct: Double?,
    val errorStage: String?,
    val errorCode: String?,
    val configVersion: String?
)
