/*
 * Five presentation context states; NO_PRESENTER shares its "no_presenter" string with
 * BlockedReason.
 */
package com.calrifen.sslog.model.ad

enum class PresentationContextState(override val value: String) : AdLogEnumValue {
    ACTIVE("active"),
    INACTIVE("inactive"),
    BACKGROUND("background"),
    NO_PRESENTER("no_presenter"),
    UNKNOWN("unknown"),
}
