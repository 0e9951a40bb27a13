package com.elrinix.linkapi.common.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide map whose entries live until cleared or the process ends. Flows on IO threads
 * share it, so it is a concurrent map.
 */
object MemoryCache {
    private val map = ConcurrentHashMap<String, Any>()
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = map[key] as? T
    fun <T> put(key: String, data: T) { map[key] = data as Any }
    fun clear(key: String) { map.remove(key) }
}
