/*
 * Implementers supply the VpnSessionSummaryParams describing a summary of one VPN session.
 */
package com.calrifen.sslog.model.vpn

interface VpnSessionSummaryLogBinding {
    fun vpnSessionSummary(): VpnSessionSummaryParams
}
