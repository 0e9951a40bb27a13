/*
 * Lets an implementer supply the parameters for a VPN permission result log entry.
 */
package com.calrifen.sslog.model.vpn

interface VpnPermissionResultLogBinding {
    fun vpnPermissionResult(): VpnPermissionResultParams
}
