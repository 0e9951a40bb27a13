/*
 * Implementers build and return a VpnConnectivityCheckParams whenever vpnConnectivityCheck is
 * called.
 */
package com.calrifen.sslog.model.vpn

interface VpnConnectivityCheckLogBinding {
    fun vpnConnectivityCheck(): VpnConnectivityCheckParams
}
