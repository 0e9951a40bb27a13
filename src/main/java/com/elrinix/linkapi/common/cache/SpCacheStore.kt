/*
 * Implements CacheStore over SharedPreferences, storing each value as a Gson JSON string under its
 * key and its timestamp as a long under the key plus "_time"; clear removes both.
 */
package com.elrinix.linkapi.common.cache

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import java.lang.reflect.Type

class SpCacheStore(
    private val sp: SharedPreferences,
    private val gson: Gson = Gson()
) : CacheStore {

    override fun <T> save(key: String, data: T) {
        sp.edit { putString(key, gson.toJson(data)) }
    }

    override fun <T> get(key: String, type: Type): T? {
        val json = sp.getString(key, null) ?: return null
        return gson.fromJson(json, type)
    }

    /**
     * Returns 0 when no time was saved, so a time-based strategy sees the entry as long expired.
     */
    override fun getTimestamp(key: String) = sp.getLong("${key}_time", 0L)

    override fun saveTimestamp(key: String, time: Long) {
        sp.edit { putLong("${key}_time", time) }
    }

    override fun clear(key: String) {
        sp.edit {
            remove(key)
            remove("${key}_time")
        }
    }
}
