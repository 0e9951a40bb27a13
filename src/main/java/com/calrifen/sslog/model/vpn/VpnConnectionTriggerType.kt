/*
 * Lists what started a VPN connection attempt; each constant supplies its snake_case string
 * through VpnLogEnumValue.value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConnectionTriggerType(override val value: String) : VpnLogEnumValue {
    MANUAL("manual"),
    AUTO_CONNECT("auto_connect"),
    AUTO_RECONNECT("auto_reconnect"),
    NETWORK_RECOVERED("network_recovered"),
    RETRY("retry"),
    FALLBACK("fallback"),
}
