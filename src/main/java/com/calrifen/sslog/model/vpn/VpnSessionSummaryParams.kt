/*
 * Holds one VPN session's summary; the two ids, the duration and the disconnect reason are
 * required, while the other fields are nullable.
 */
package com.calrifen.sslog.model.vpn

/**
 * As a data class, its equality, hashing and copy() cover all thirteen properties.
 */
data class VpnSessionSummaryParams(
    val vpnSessionId: String,
    val connectionId: String,
    val connectedDurationMs: Long,
    val disconnectReason: VpnTelemetryDisconnectReason,
    val reconnectCount: Int?,
    val fallbackCount: Int?,
    val networkChangeCount: Int?,
    val qualitySampleCount: Int?,
    val avgLatencyMs: Long?,
    val p95LatencyMs: Long?,
    val avgPacketLossPct: Double?,
    val trafficBytes: Long?,
    val configVersion: String?,
)
