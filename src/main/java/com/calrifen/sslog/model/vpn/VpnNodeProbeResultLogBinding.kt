/*
 * Implementers supply the VpnNodeProbeResultParams for a node probe result.
 */
package com.calrifen.sslog.model.vpn

interface VpnNodeProbeResultLogBinding {
    fun vpnNodeProbeResult(): VpnNodeProbeResultParams
}
