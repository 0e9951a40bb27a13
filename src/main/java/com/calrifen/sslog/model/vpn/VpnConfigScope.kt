/*
 * Names the two scopes a config-fetch event may cover.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConfigScope(
    override val value: String
) : VpnLogEnumValue {
    APP_CONFIG("app_config"),
    VPN_NODES("vpn_nodes")
}
