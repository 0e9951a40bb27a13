package com.calrifen.sslog.model.vpn

/**
 * VPN 连接结果埋点参数模型。
 */
data class VpnConnectionResultParams(
    val connectionId: String,
    val vpnStatus: VpnConnectionTerminalStatus,
    val triggerType: VpnConnectionResultTriggerType,
    val nodeRegion: String?,
    val durationMs: Long,
    val errorCode: String?,
    val vpnSessionId: String?,
    val serverId: String?,
    val providerName: String?,
    val protocol: VpnProtocol?,
    val transport: VpnTransport?,
    val retryIndex: Int?,
    val fallbackIndex: Int?,
    val errorStage: String?,
    val errorCategory: String?,
    val configVersion: String?
)
