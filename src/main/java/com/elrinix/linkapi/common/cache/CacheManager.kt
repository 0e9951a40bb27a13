/*
 * Layers MemoryCache over a CacheStore: reads try memory, then disk, copying disk hits into
 * memory; saves and clears update both layers.
 */
package com.elrinix.linkapi.common.cache

import java.lang.reflect.Type

/**
 * 只负责缓存读写
 * */
class CacheManager(
    private val store: CacheStore
) {

    fun <T> get(key: String, type: Type): T? {
        MemoryCache.get<T>(key)?.let {
            return it
        }
        val disk = store.get<T>(key, type)
        if (disk != null) {
            MemoryCache.put(key, disk)
        }
        return disk
    }

    fun <T> save(key: String, data: T) {
        MemoryCache.put(key, data)
        store.save(key, data)
        // The timestamp is set only on save, so getTime gives the time of the last write.
        store.saveTimestamp(key, System.currentTimeMillis())
    }

    fun getTime(key: String): Long {
        return store.getTimestamp(key)
    }

    fun clear(key: String) {
        MemoryCache.clear(key)
        store.clear(key)
    }
}
