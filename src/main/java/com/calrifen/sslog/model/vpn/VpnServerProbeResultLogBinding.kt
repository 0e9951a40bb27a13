/*
 * Implementers supply the VpnServerProbeResultParams describing one server probe result.
 */
package com.calrifen.sslog.model.vpn

interface VpnServerProbeResultLogBinding {
    fun vpnServerProbeResult(): VpnServerProbeResultParams
}
