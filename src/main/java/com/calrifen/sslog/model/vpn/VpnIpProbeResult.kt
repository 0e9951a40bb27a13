/*
 * Enumerates the possible outcomes of an IP probe, each carrying its logged string value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnIpProbeResult(override val value: String) : VpnLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    INVALID_RESPONSE("invalid_response"),
}
