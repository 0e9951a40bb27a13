/*
 * Holds one call outcome: decoded data, a server message with its code, or a Throwable.
 */
package com.elrinix.linkapi.api.request

sealed class NetworkResult<out T> {
    // 成功
    data class Success<out T>(val data: T) : NetworkResult<T>()

    // 失败（包含错误码、错误信息）
    data class Failure(val msg: String, val code: Int) : NetworkResult<Nothing>()

    // 网络异常（如超时、无网络、解析错误）
    data class Exception(val e: Throwable) : NetworkResult<Nothing>()
}
