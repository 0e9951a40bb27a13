/*
 * Causes of a connection result, held in VpnConnectionResultParams.triggerType; each exposes its
 * snake_case log string as value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConnectionResultTriggerType(override val value: String) : VpnLogEnumValue {
    MANUAL("manual"),
    RETRY("retry"),
    AUTO_RECONNECT("auto_reconnect"),
    TIMEOUT_DISCONNECT("timeout_disconnect"),
    TRAFFIC_LIMIT_DISCONNECT("traffic_limit_disconnect")
}
