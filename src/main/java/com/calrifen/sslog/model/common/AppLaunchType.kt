/*
 * Only two launch types; unlike AppStartType, there is no UNKNOWN constant.
 */
package com.calrifen.sslog.model.common

enum class AppLaunchType(override val value: String) : BasicLogEnumValue {
    COLD_START("cold_start"),
    RESUME("resume"),
}
