/*
 * Carries one VPN session's network diagnostic outcome: test type, result status and duration,
 * plus optional DNS, IP-family, MTU and clock-skew details.
 */
package com.calrifen.sslog.model.vpn

/**
 * Only matchedRoute and selectedChildOutbound have defaults, so every other field must be passed
 * explicitly.
 */
data class VpnNetworkDiagnosticParams(
    val vpnSessionId: String,
    val connectionId: String?,
    val diagnosticId: String,
    val testType: VpnNetworkDiagnosticTestType,
    val targetId: String?,
    val resultStatus: VpnNetworkDiagnosticResult,
    val durationMs: Long,
    val dnsProvider: VpnDnsProvider?,
    val dnsServer: String?,
    val errorCode: String?,
    val restrictionSignal: String?,
    val ipFamily: VpnIpFamily?,
    val detectedMtu: Int?,
    val clockSkewMs: Long?,
    val configVersion: String?,
    val matchedRoute: String? = null,
    val selectedChildOutbound: String? = null
)
