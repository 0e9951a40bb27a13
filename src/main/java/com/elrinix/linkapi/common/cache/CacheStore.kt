/*
 * Persistent storage contract that CacheManager reads, writes and clears, with a timestamp per
 * key.
 */
package com.elrinix.linkapi.common.cache

import java.lang.reflect.Type

/**
 * 缓存读写
 * */
interface CacheStore {
    fun <T> get(key: String, type: Type): T?
    fun <T> save(key: String, data: T)
    fun getTimestamp(key: String): Long
    fun saveTimestamp(key: String, time: Long)
    fun clear(key: String)
}
