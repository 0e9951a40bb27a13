/*
 * Holds one VPN permission outcome; configVersion may be null, all other fields are required.
 */
package com.calrifen.sslog.model.vpn

data class VpnPermissionResultParams(
    val vpnSessionId: String,
    val permissionStatus: VpnPermissionStatus,
    val permissionSource: VpnPermissionSource,
    val durationMs: Long,
    val configVersion: String?
)
