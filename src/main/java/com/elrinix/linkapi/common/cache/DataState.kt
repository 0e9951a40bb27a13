/*
 * States that FlowCache emits: Loading first, then Success marked as cached or fresh, or Error.
 */
package com.elrinix.linkapi.common.cache

// 统一固定返回
sealed class DataState<out T>{
    object Loading : DataState<Nothing>()
    data class Success<T>(
        val data: T,
        val fromCache:Boolean
    ) : DataState<T>()
    data class Error(val msg:String):DataState<Nothing>()
}
