/*
 * Marks whether an event logs fetching, applying or using a config.
 */
package com.calrifen.sslog.model.vpn

enum class VpnConfigStage(
    override val value: String
) : VpnLogEnumValue {
    FETCH("fetch"),
    APPLY("apply"),
    USE("use")
}
