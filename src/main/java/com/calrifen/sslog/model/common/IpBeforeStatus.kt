/*
 * Five status codes with the same strings as IpAfterStatus, but under a separate interface.
 */
package com.calrifen.sslog.model.common

enum class IpBeforeStatus(override val value: String) : BasicLogEnumValue {
    SUCCESS("success"),
    FAILED("failed"),
    TIMEOUT("timeout"),
    NOT_STARTED("not_started"),
    UNKNOWN("unknown"),
}
