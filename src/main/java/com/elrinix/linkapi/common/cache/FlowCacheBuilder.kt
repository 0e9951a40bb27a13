/*
 * Builds a flow that emits Loading, then any cached value from the store, then, when nothing is
 * cached or the strategy finds the saved timestamp expired, calls fetch, saves the result with the
 * current time and emits it or an Error. The flow runs on the IO dispatcher.
 */
package com.elrinix.linkapi.common.cache

import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * 缓存决策流
 */
class FlowCacheBuilder<T>(
    private val key: String,
    private val type: Type,
    private val store: CacheStore,
    private val strategy: CacheStrategy,
    private val fetch: suspend () -> T
) {

    fun build(): Flow<DataState<T>> = flow {
        emit(DataState.Loading)

        val cache = store.get<T>(key, type)
        val time = store.getTimestamp(key)

        if (cache != null) {
            emit(DataState.Success(cache, fromCache = true))
        }

        // A fresh cache ends the flow after its cached Success, with no network call.
        if (cache == null || strategy.isExpired(time)) {
            try {
                val net = fetch()
                store.save(key, net)
                store.saveTimestamp(key, System.currentTimeMillis())
                emit(DataState.Success(net, false))
            } catch (e: Exception) {
                emit(DataState.Error(e.message ?: "error"))
            }
        }

    }.flowOn(Dispatchers.IO)
}
