/*
 * Lists the disconnect reasons, each paired with a lowercase snake_case string exposed through the
 * VpnLogEnumValue value property.
 */
package com.calrifen.sslog.model.vpn

enum class VpnTelemetryDisconnectReason(override val value: String) : VpnLogEnumValue {
    USER("user"),
    NETWORK_ERROR("network_error"),
    SERVER_ERROR("server_error"),
    TIMEOUT("timeout"),
    TRAFFIC_LIMIT("traffic_limit"),
    APP_KILLED("app_killed"),
    UNKNOWN("unknown"),
}
