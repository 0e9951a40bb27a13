/*
 * Immutable record of one connectivity check: both ids, check type, result status and durationMs
 * are required, while the other six fields may be null.
 */
package com.calrifen.sslog.model.vpn

data class VpnConnectivityCheckParams(
    val vpnSessionId: String,
    val connectionId: String,
    val checkType: VpnConnectivityCheckType,
    val targetId: String?,
    val resultStatus: VpnResultStatus,
    val durationMs: Long,
    val httpStatusClass: String?,
    val dnsResult: String?,
    val routedThroughVpn: Boolean?,
    val errorCode: String?,
    val configVersion: String?,
)
