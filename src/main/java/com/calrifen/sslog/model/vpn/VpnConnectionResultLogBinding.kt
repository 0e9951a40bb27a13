package com.calrifen.sslog.model.vpn

/**
 * Records only the final outcome. Per-phase detail goes through vpnConnectionPhase.
 */
interface VpnConnectionResultLogBinding {
    // 记录一次 VPN 连接流程的最终结果。
    fun vpnConnectionResult(): VpnConnectionResultParams
}
