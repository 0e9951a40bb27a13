/*
 * Five foreground reasons; the string "resume" for RESUME equals the one for AppLaunchType.RESUME,
 * so strings can collide across enums.
 */
package com.calrifen.sslog.model.common

enum class ForegroundReason(override val value: String) : BasicLogEnumValue {
    FIRST_OPEN("first_open"),
    RESUME("resume"),
    NOTIFICATION("notification"),
    DEEP_LINK("deep_link"),
    UNKNOWN("unknown"),
}
