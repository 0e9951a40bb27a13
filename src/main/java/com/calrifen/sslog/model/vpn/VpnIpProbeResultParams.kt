/*
 * Holds the data for one IP probe event. Session id, stage, result and duration are always
 * required. Addresses, IP family, change flag, error code, hash, country, ASN, ISP and config
 * version may each be null.
 */
package com.calrifen.sslog.model.vpn

data class VpnIpProbeResultParams(
    val vpnSessionId: String,
    val probeStage: VpnIpProbeStage,
    val probeResult: VpnIpProbeResult,
    val durationMs: Long,
    val ipBeforeConnect: String?,
    val ipAfterConnect: String?,
    val ipAdConnect: String?,
    val ipFamily: VpnIpFamily?,
    val ipChanged: Boolean?,
    val errorCode: String?,
    val ipHash: String?,
    val countryCode: String?,
    val asn: Int?,
    val isp: String?,
    val configVersion: String?,
)
