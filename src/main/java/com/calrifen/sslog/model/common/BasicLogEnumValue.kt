/*
 * Requires one read-only String property, value, which implementing enums supply through their
 * constructors.
 */
package com.calrifen.sslog.model.common

interface BasicLogEnumValue {
    val value: String
}
