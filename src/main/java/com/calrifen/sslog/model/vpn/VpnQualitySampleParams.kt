/*
 * Holds one VPN quality sample: session, connection, reason and sequence number are required,
 * while every measurement, the status and the config version are nullable.
 */
package com.calrifen.sslog.model.vpn

data class VpnQualitySampleParams(
    val vpnSessionId: String,
    val connectionId: String,
    val sampleReason: VpnQualitySampleReason,
    val sampleSeq: Int,
    val latencyMs: Long?,
    val jitterMs: Long?,
    val packetLossPct: Double?,
    val downloadKbps: Long?,
    val uploadKbps: Long?,
    val rxBytes: Long?,
    val txBytes: Long?,
    val qualityStatus: VpnQualityStatus?,
    val configVersion: String?
)
