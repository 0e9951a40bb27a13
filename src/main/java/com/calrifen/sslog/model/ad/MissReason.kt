/*
 * Five miss reasons; EXPIRED reuses the same "expired" string as DiscardReason and RefillReason.
 */
package com.calrifen.sslog.model.ad

enum class MissReason(override val value: String) : AdLogEnumValue {
    EMPTY("empty"),
    LOADING("loading"),
    EXPIRED("expired"),
    FORMAT_MISMATCH("format_mismatch"),
    PLACEMENT_MISMATCH("placement_mismatch"),
}
