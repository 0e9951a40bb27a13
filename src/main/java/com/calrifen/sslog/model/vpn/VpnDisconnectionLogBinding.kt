/*
 * Implementers build and return a VpnDisconnectionParams whenever vpnDisconnection is called.
 */
package com.calrifen.sslog.model.vpn

interface VpnDisconnectionLogBinding {
    fun vpnDisconnection(): VpnDisconnectionParams
}
