package com.elrinix.linkapi.common.cache

/*
缓存数据实体
* @param data 缓存的数据
* @param timestamp 缓存时间戳（毫秒）
* */
data class CacheEntry<T>(
    val data: T,
    val timestamp: Long
)
