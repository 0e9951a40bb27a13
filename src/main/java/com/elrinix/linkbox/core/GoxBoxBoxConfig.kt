/*
 * Helpers for building insertion-ordered string-keyed maps that leave out null values.
 */
package com.elrinix.linkbox.core

import java.util.LinkedHashMap

fun mutableMap(): MutableMap<String, Any> = LinkedHashMap()

/**
 * A null value is never stored, so any entry already under that key stays unchanged.
 */
fun MutableMap<String, Any>.putIfNotNull(key: String, value: Any?) {
    if (value != null) this[key] = value
}
