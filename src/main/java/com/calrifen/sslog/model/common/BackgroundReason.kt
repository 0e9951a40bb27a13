/*
 * Four background reasons, each implementing BasicLogEnumValue with a fixed snake_case string.
 */
package com.calrifen.sslog.model.common

enum class BackgroundReason(override val value: String) : BasicLogEnumValue {
    HOME_OR_SWITCH_APP("home_or_switch_app"),
    SCREEN_OFF("screen_off"),
    SYSTEM_INTERRUPTION("system_interruption"),
    UNKNOWN("unknown"),
}
