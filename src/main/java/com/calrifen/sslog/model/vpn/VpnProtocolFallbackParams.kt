/*
 * One fallback step within a session and connection; only the identifiers, index and reason are
 * required, and every from/to field may be null.
 */
package com.calrifen.sslog.model.vpn

data class VpnProtocolFallbackParams(
    val vpnSessionId: String,
    val connectionId: String,
    val fallbackIndex: Int,
    val fromProtocol: VpnProtocol?,
    val toProtocol: VpnProtocol?,
    val fromTransport: VpnTransport?,
    val toTransport: VpnTransport?,
    val fallbackReason: VpnFallbackReason,
    val fromServerId: String?,
    val toServerId: String?
)
