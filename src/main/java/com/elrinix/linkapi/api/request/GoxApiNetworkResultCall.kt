/*
 * Wraps a Retrofit call for GoxApiBaseResponse and turns every outcome into a successful Response
 * carrying a NetworkResult, so callers branch on Success, Failure or Exception instead of on HTTP
 * errors. Only enqueue produces results; cancellation, request and timeout pass straight to the
 * wrapped call.
 */
package com.elrinix.linkapi.api.request

import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GoxApiNetworkResultCall<T>(private val delegate: Call<GoxApiBaseResponse<T>>) : Call<NetworkResult<T>> {
    override fun enqueue(callback: Callback<NetworkResult<T>>) {
        delegate.enqueue(object : Callback<GoxApiBaseResponse<T>> {
            override fun onResponse(call: Call<GoxApiBaseResponse<T>>, response: Response<GoxApiBaseResponse<T>>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // Example: HTTP 200 with code 0 gives Success(data), HTTP 200 with code 5
                    // gives Failure(msg, 5), and HTTP 500 or an empty body gives Failure carrying
                    // the HTTP code.
                    if (body.code == 0) {
                        callback.onResponse(this@GoxApiNetworkResultCall, Response.success(
                            NetworkResult.Success(body.data)
                        ))
                    } else {
                        callback.onResponse(this@GoxApiNetworkResultCall, Response.success(
                            NetworkResult.Failure(body.msg, body.code)
                        ))
                    }
                } else {
                    callback.onResponse(this@GoxApiNetworkResultCall, Response.success(
                        NetworkResult.Failure("network error: ${response.code()}", response.code())
                    ))
                }
            }

            // Transport errors such as timeouts reach the caller through onResponse as Exception,
            // never through onFailure.
            override fun onFailure(call: Call<GoxApiBaseResponse<T>>, t: Throwable) {
                callback.onResponse(this@GoxApiNetworkResultCall, Response.success(NetworkResult.Exception(t)))
            }

        })
    }

    override fun clone(): Call<NetworkResult<T>> {
        // The clone wraps a fresh copy of the inner call, so it can be enqueued even after this
        // one has run.
        return GoxApiNetworkResultCall(delegate.clone())
    }

    override fun execute(): Response<NetworkResult<T>> {
        // Synchronous use is rejected, so every result must come through enqueue.
        throw UnsupportedOperationException("UnSupport request")
    }

    override fun isExecuted(): Boolean = delegate.isExecuted

    override fun cancel() = delegate.cancel()

    override fun isCanceled(): Boolean = delegate.isCanceled

    override fun request(): Request = delegate.request()

    override fun timeout(): Timeout = delegate.timeout()
}
