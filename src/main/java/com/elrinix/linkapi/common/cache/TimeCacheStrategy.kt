/*
 * Reports a cache timestamp expired once strictly more than duration milliseconds have passed.
 */
package com.elrinix.linkapi.common.cache

/**
 * 缓存策略
 */
class TimeCacheStrategy(private val duration: Long) : CacheStrategy {

    override fun isExpired(cacheTime: Long): Boolean {
        return System.currentTimeMillis() - cacheTime > duration
    }
}
