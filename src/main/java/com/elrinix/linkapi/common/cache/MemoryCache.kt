package com.elrinix.linkapi.common.cache

/**
 * Process-wide map whose entries live until cleared or the process ends.
 */
object MemoryCache {
    private val map = mutableMapOf<String, Any>()
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = map[key] as? T
    fun <T> put(key: String, data: T) { map[key] = data as Any }
    fun clear(key: String) { map.remove(key) }
}
