/*
 * Probe outcomes: the same constants as VpnPhaseResult plus UNKNOWN, each with a lowercase value
 * string.
 */
package com.calrifen.sslog.model.vpn

enum class VpnProbeResult(override val value: String) : VpnLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    CANCELLED("cancelled"),
    SKIPPED("skipped"),
    UNKNOWN("unknown")
}
