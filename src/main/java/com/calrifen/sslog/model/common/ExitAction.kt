/*
 * Six exit actions, each constant passing its snake_case string to the value property.
 */
package com.calrifen.sslog.model.common

enum class ExitAction(override val value: String) : BasicLogEnumValue {
    BACK("back"),
    TAB_SWITCH("tab_switch"),
    NAVIGATE("navigate"),
    CLOSE("close"),
    FLOW_CANCELLED("flow_cancelled"),
    UNKNOWN("unknown"),
}
