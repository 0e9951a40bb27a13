/*
 * Flattens an object's top-level fields into a Bundle by round-tripping it through Gson into a
 * map. Nested objects and lists are stored as their toString text, and any failure is printed and
 * ends the copy, with earlier entries left in place.
 */
package com.calrifen.sslog

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun Bundle.putDataClassFlatten(data: Any) {
    try {
        val gsonObj = Gson()
        val jsonString = gsonObj.toJson(data)
        val mapType = object : TypeToken<Map<String, Any>>() {}.type    //<Map<Key, Value>>

        val dataMap: Map<String, Any?> = gsonObj.fromJson(jsonString, mapType)

        for ((key, value) in dataMap) {
            when (value) {
                is Double -> {
                    // Gson parses numbers as Double, so 3.7 becomes "3" and negative numbers are
                    // skipped.
                    if (value >= 0.0) {
                        value.toLong().toString().also { putString(key, it) }
                    }
                }
                is String -> {
                    if (value.isNotEmpty()) putString(key, value)
                }
                is Boolean -> {
                    putBoolean(key, value)
                }
                else -> {
                    if (value != null) putString(key, value.toString())
                }
            }
        }
    } catch (ex: Throwable) {
        ex.printStackTrace()
    }
}
