package com.elrinix.linkapi.api.analytics

/**
 * vpn连接来源 1-主页 2-node 3-其它
 */
enum class VpnSource(val code: Int) {
    /**
     * The codes match the vpnSource mapping in VpnLogData, so keep them aligned.
     */
    MAIN(1),
    NODE(2),
    OTHERS(3)
}
