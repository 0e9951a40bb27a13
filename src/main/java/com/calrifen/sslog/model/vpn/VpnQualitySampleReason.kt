/*
 * Lists why a quality sample was taken, each reason paired with its string value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnQualitySampleReason(override val value: String) : VpnLogEnumValue {
    INITIAL("initial"),
    PERIODIC("periodic"),
    NETWORK_CHANGE("network_change"),
    ERROR("error"),
    DISCONNECT("disconnect")
}
