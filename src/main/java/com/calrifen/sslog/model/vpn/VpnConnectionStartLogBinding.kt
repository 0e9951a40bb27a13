package com.calrifen.sslog.model.vpn

/**
 * VPN 连接开始事件绑定接口。
 */
interface VpnConnectionStartLogBinding {

    /**
     * 返回 VPN 连接开始事件的参数。
     */
    fun vpnConnectionStart(): VpnConnectionStartParams
}
