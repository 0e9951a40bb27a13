/*
 * Six page states, each constant storing its lowercase string in the value property.
 */
package com.calrifen.sslog.model.common

enum class PageState(override val value: String) : BasicLogEnumValue {
    ACCEPTED("accepted"),
    NOT_ACCEPT("not_accept"),
    COMPLETED("completed"),
    UNFINISHED("unfinished"),
    HAVE("have"),
    NONE("none"),
}
