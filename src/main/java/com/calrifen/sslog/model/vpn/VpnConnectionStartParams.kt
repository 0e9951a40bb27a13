package com.calrifen.sslog.model.vpn

/**
 * VPN 连接开始埋点参数模型。
 */
data class VpnConnectionStartParams(
    val vpnSessionId: String,
    val connectionId: String,
    val triggerType: VpnConnectionTriggerType,
    val retryIndex: Int,
    val fallbackIndex: Int,
    val serverId: String?,
    val providerName: String?,
    val nodeRegion: String?,
    val protocol: VpnProtocol?,
    val transport: VpnTransport?,
    val port: Int?,
    val obfuscationMode: String?,
    val ipFamily: VpnIpFamily?,
    val routeMode: VpnRouteMode?,
    val mtu: Int?,
    val configVersion: String?
)
