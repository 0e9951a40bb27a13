/*
 * Five consent form outcomes, each carrying a lowercase string through value.
 */
package com.calrifen.sslog.model.ad

enum class ConsentFormResult(override val value: String) : AdLogEnumValue {
    ACCEPTED("accepted"),
    REJECTED("rejected"),
    DISMISSED("dismissed"),
    ERROR("error"),
    NOT_SHOWN("not_shown"),
}
