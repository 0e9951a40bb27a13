/*
 * Immutable record of one disconnection: connectionId, reason, connectedDurationMs and
 * trafficBytes are required, and every other field may be null. The reason field uses
 * VpnTelemetryDisconnectReason rather than the integer-coded VpnDisConnectReason.
 */
package com.calrifen.sslog.model.vpn

data class VpnDisconnectionParams(
    val connectionId: String,
    val disconnectReason: VpnTelemetryDisconnectReason,
    val connectedDurationMs: Long,
    val trafficBytes: Long,
    val nodeRegion: String?,
    val vpnSessionId: String?,
    val serverId: String?,
    val protocol: VpnProtocol?,
    val transport: VpnTransport?,
    val networkType: String?,
    val reconnectCount: Int?,
    val networkChangeCount: Int?,
    val lastQualityStatus: VpnQualityStatus?,
    val configVersion: String?,
)
