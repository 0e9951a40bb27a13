/*
 * Context-based helpers turn color and string resource IDs into values. A Bundle extension
 * flattens any object's top-level fields into Bundle entries by sending it through Gson JSON and
 * back as a map.
 */
package com.elrinix.linkapi.api.data

import android.content.Context
import android.os.Bundle
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun @receiver:ColorRes Int.toColor(context: Context): Int {
    return ContextCompat.getColor(context, this)
}

fun @receiver:StringRes Int.toResString(context: Context): String {
    return context.resources.getString(this)
}

/**
 * Gson parses every JSON number in the map as Double, which is why numbers arrive in the Double
 * branch.
 */
fun Bundle.putDataClassFlatten(data: Any) {
    kotlin.runCatching {
        Gson().apply {
            fromJson<Map<String, Any>>(
                toJson(data),
                object : TypeToken<Map<String, Any>>() {}.type
            ).forEach { (key, value) ->
                when (value) {
                    is Double -> {
                        if (value >= 0) {
                            // Negative numbers are dropped, and others are truncated and stored as
                            // strings, e.g. 2.9 becomes "2".
                            putString(key, value.toLong().toString())
                        }
                    }

                    is String -> {
                        if (value.isNotEmpty()) {
                            putString(key, value)
                        }
                    }

                    is Boolean -> putBoolean(key, value)

                    else -> {
                        // Nested objects and arrays arrive as map and list objects and are stored
                        // as their toString text. Null values are skipped.
                        value?.run {
                            putString(key, toString())
                        }
                    }
                }
            }
        }
    }.onFailure {
        // A failure is only printed, and entries put before it stay in the Bundle.
        it.printStackTrace()
    }
}
