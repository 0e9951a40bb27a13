/*
 * Retrofit asks each call adapter factory in turn, and returning null here passes the method on to
 * the next one.
 */
package com.elrinix.linkapi.api.request

import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

/**
 * Serves Call<NetworkResult<T>> (and so the suspend functions returning NetworkResult<T>): the
 * converter decodes the GoxApiBaseResponse<T> envelope. Any other return type is left to others.
 */
class NetworkResultAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // A raw Call with no type argument is declined as well.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        // getParameterUpperBound turns a wildcard such as NetworkResult<out User> into its bound.
        val resultType = getParameterUpperBound(0, returnType)
        if (getRawType(resultType) != NetworkResult::class.java || resultType !is ParameterizedType) return null
        // For suspend fun f(): NetworkResult<User>, Retrofit sees Call<NetworkResult<User>>, so
        // dataType is User and the adapter is given GoxApiBaseResponse<User>.
        val dataType = getParameterUpperBound(0, resultType)
        return GoxApiNetworkResultAdapter<Any>(TypeToken.getParameterized(GoxApiBaseResponse::class.java, dataType).type)
    }
}
