/*
 * Lets an implementer supply the parameters of one config-fetch event.
 */
package com.calrifen.sslog.model.vpn

interface VpnConfigFetchResultLogBinding {
    // 记录一次 VPN 配置拉取请求或配置解析完成结果，描述本次配置来自哪里、覆盖哪个范围，以及是否是最终配置。
    fun vpnConfigFetchResult(): VpnConfigFetchResultParams
}
