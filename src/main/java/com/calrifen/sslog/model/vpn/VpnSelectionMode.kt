/*
 * Four selection modes (auto, manual, recommended, fallback), each with its string value.
 */
package com.calrifen.sslog.model.vpn

enum class VpnSelectionMode(override val value: String) : VpnLogEnumValue {
    AUTO("auto"),
    MANUAL("manual"),
    RECOMMENDED("recommended"),
    FALLBACK("fallback")
}
