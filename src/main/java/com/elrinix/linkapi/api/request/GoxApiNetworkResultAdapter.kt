/*
 * Retrofit call adapter that reports resultType as the body type and wraps each call so that
 * results arrive as NetworkResult.
 */
package com.elrinix.linkapi.api.request

import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter

class GoxApiNetworkResultAdapter<T : Any>(private val resultType: Type) :
    CallAdapter<GoxApiBaseResponse<T>, Call<NetworkResult<T>>> {

    override fun responseType(): Type = resultType

    override fun adapt(call: Call<GoxApiBaseResponse<T>>): Call<NetworkResult<T>> {
        return GoxApiNetworkResultCall(call)
    }
}
