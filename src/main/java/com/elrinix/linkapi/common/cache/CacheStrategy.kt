/*
 * Judges whether a save time taken from System.currentTimeMillis is stale.
 */
package com.elrinix.linkapi.common.cache

/*
 只定义规则
* */
interface CacheStrategy {

    fun isExpired(cacheTime: Long): Boolean
}
