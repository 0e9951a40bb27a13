/*
 * How a VPN connection attempt ended, held in VpnConnectionResultParams.vpnStatus; each status
 * exposes its snake_case log string through value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConnectionTerminalStatus(override val value: String) : VpnLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    CANCELLED("cancelled"),
    PERMISSION_DENIED("permission_denied"),
    APP_BACKGROUND("app_background"),
    PROCESS_TERMINATED("process_terminated"),
    PROHIBITED("prohibited")
}
