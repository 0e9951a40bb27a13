/*
 * Builds flows that emit Loading, then any cached value, then call the fetch function when the
 * cache is missing or expired, saving non-empty results through CacheManager. A per-key Mutex
 * makes concurrent collectors of the same key wait, so a later one reads the value the earlier one
 * saved instead of fetching again. The flow runs on Dispatchers.IO.
 */
package com.elrinix.linkapi.common.cache

import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 通用缓存调度（无业务逻辑）
 * 通过key锁定，防重复请求
 * */
class FlowCache private constructor(){

    /**
     * This is a plain map, so getMutex guards it with synchronized; a Mutex is kept for each key
     * ever built.
     */
    private val mutexMap = mutableMapOf<String,Mutex>()
    private fun getMutex(key:String):Mutex{
        return synchronized(mutexMap) {
            mutexMap.getOrPut(key){ Mutex() }
        }
    }

    // 用于判断数据是否为空
    fun <T> isTargetEmpty(data: T?):Boolean{
        if(data== null){
            return true // 为空
        }
        if(data is Map<*, *>){
            return data.isEmpty()
        }
        if(data is Collection<*>){
            return data.isEmpty()
        }
        return (data is String && data.isEmpty())
    }

    fun <T> build(
        key:String,
        type: Type,
        manager: CacheManager,
        strategy: CacheStrategy,
        fetch: suspend () -> T
    ):Flow<DataState<T>>{
        return flow<DataState<T>> {
            emit(DataState.Loading)
            val mutex = getMutex(key)
            mutex.withLock {
                val cache = manager.get<T>(key,type)
                // This is read inside the lock so that it pairs with the data a concurrent save
                // wrote.
                val cacheTime = manager.getTime(key)
                if(cache!=null) emit(DataState.Success(cache,true)) // 获取本地缓存
                // 1. 缓存还在有效期（不为空，且缓存未过期），则无需刷新
                if(cache!=null && !strategy.isExpired(cacheTime)){
                    return@flow
                }
                // 2. 缓存过期，重新请求
                try {
                    val newData = fetch() // 请求失败，就不会执行下面逻辑
                    // An empty list, an empty map or an empty string from fetch is emitted as
                    // Error and not saved, so the old cache stays in place.
                    if(isTargetEmpty(newData)){
                        emit(DataState.Error("empty data"))
                    }else{
                        manager.save(key,newData)
                        emit(DataState.Success(newData,false))
                    }
                }catch (e:Exception){
                    emit(DataState.Error(e.message?:"error"))
                }
            }
        }.flowOn(Dispatchers.IO)
    }

    // 线程安全单例
    companion object{
        @JvmStatic
        val instance:FlowCache by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FlowCache()
        }
    }
}
