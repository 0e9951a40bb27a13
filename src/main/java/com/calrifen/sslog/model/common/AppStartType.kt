/*
 * Four start types, including UNKNOWN, each carrying its lowercase string in value.
 */
package com.calrifen.sslog.model.common

enum class AppStartType(override val value: String) : BasicLogEnumValue {
    COLD("cold"),
    WARM("warm"),
    HOT("hot"),
    UNKNOWN("unknown"),
}
