/*
 * Wraps each OkHttp call that passes through it, reporting every outcome and recovering once from
 * an HTTP 403 by logging in again. intercept first snapshots the request parameters, then
 * proceeds; a thrown error is reported and rethrown. A 403 on a request without the retry header
 * triggers a blocking login on a separate client. On success the new user info is stored in prefs
 * and GoxApiCoreApp.userInfo, and the request is rebuilt with fresh credentials and sent once more
 * with retry index 1. Each outcome goes to two sinks: an EventApiSuccess/EventApiError event and
 * SSLogApi.basic.trackApiRequestResult.
 */
package com.elrinix.linkapi.api.request

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.analytics.EventApiError
import com.elrinix.linkapi.api.analytics.EventApiSuccess
import com.elrinix.linkapi.api.request.bean.GoxApiLoginByIdRequest
import com.elrinix.linkapi.api.request.bean.GoxApiReportMetadata
import com.elrinix.linkapi.api.request.bean.GoxApiUserInfo
import com.elrinix.linkapi.api.utils.GoxApiAppUtils
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.calrifen.sslog.SSLogApi
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

class GoxApiRequestInterceptor : Interceptor {

    companion object {
        /**
         * Marks a request as already retried; a request that carries this header never triggers
         * another refresh, so each request gets at most one re-login.
         */
        private const val HEADER_TOKEN_RETRY = "X-Retry-403"
        /**
         * Built on first use and shared by all interceptor instances; no interceptors are added,
         * so the login call is neither reported nor able to start a refresh of its own.
         */
        private val refreshClient by lazy {
            OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build()
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        // 提取只属于这次请求的参数
        val reqParams = extractParams(originalRequest)
        // System.nanoTime is monotonic, so durations stay unaffected by wall-clock changes.
        val apiStartedAt = System.nanoTime()

        // Failures such as timeouts or lost connectivity surface as exceptions rather than
        // responses; they are reported with the elapsed time, then rethrown so the caller still
        // sees them.
        val firstResponse = try {
            chain.proceed(originalRequest)
        } catch (e: Throwable) {
            reportApiException(originalRequest, reqParams, e, durationMs(apiStartedAt))
            throw e
        }
        val isRetry = originalRequest.header(HEADER_TOKEN_RETRY) != null

        // If the refresh yields nothing, the original 403 response is reported below like any
        // other and returned unchanged and still open.
        val newUserInfo = if (firstResponse.code == 403 && !isRetry) refreshUserInfo(originalRequest) else null
        if (newUserInfo != null) {
            updateUserInfo(newUserInfo)
            // OkHttp requires the previous response to be closed before proceed is called again on
            // the same chain.
            firstResponse.close()

            val newRequest = buildRetryRequest(originalRequest, newUserInfo)

            // 第二次请求，传入刚才提取好的 reqParams
            val retryStartedAt = System.nanoTime()
            val secondResponse = try {
                chain.proceed(newRequest)
            } catch (e: Throwable) {
                reportApiException(newRequest, reqParams, e, durationMs(retryStartedAt))
                throw e
            }
            // The retry is reported against the rebuilt request but with the parameters captured
            // from the first one, and retry index 1 distinguishes it from a first attempt.
            reportApiEvent(newRequest, reqParams, secondResponse, durationMs(retryStartedAt), 1)
            return secondResponse
        }

        // 正常请求结束，传入提取好的 reqParams
        reportApiEvent(originalRequest, reqParams, firstResponse, durationMs(apiStartedAt))
        return firstResponse
    }

    // ==========================================
    // 提取请求参数
    // ==========================================
    private fun extractParams(request: Request): MutableMap<String, String> {
        val reqParams = mutableMapOf<String, String>()

        if (request.method == "GET") {
            // GET 请求：提取 URL 里的 Query 参数
            for (name in request.url.queryParameterNames) {
                reqParams[name] = request.url.queryParameter(name) ?: ""
            }
        } else {
            // POST 请求：解析 Form 表单
            val body = request.body
            if (body is FormBody) {
                for (i in 0 until body.size) {
                    reqParams[body.name(i)] = body.value(i)
                }
            } else if (body != null) {
                // 其他格式（如 JSON）的 POST，记录原始内容
                val buffer = Buffer()
                // Serialises the whole body into memory to capture it as UTF-8 text.
                body.writeTo(buffer)
                reqParams["raw"] = buffer.readUtf8()
            }
        }
        return reqParams
    }

    /**
     * Sorts a response into three outcomes. A non-2xx status is an "http" error. A 2xx with a
     * blank body is a success. A 2xx whose JSON code is 0 is a success, and any other code is a
     * "business" error.
     */
    private fun reportApiEvent(
        request: Request,
        reqParams: Map<String, String>,
        response: Response,
        durationMs: Long,
        retryIndex: Int = 0
    ) {
        try {
            if (response.isSuccessful) {
                // peekBody copies up to 1 MiB without consuming the body, so the caller can still
                // read the full response afterwards.
                val bodyStr = response.peekBody(1024 * 1024).string()

                if (bodyStr.isNotBlank()) {
                    val typeToken = object :
                        TypeToken<GoxApiBaseResponse<Any>>() {}.type
                    val baseResponse =
                        Gson().fromJson<GoxApiBaseResponse<Any>>(bodyStr, typeToken)

                    // Example: HTTP 200 with {"code":5,"msg":"x"} sends EventApiError "5:x" and
                    // tracks errorStage "business" with errorCode "5".
                    if (baseResponse.code == 0) {
                        // 成功：上报日志
                        EventApiSuccess(request.url.toString(), reqParams.toString()).sendEvent()
                        trackApiRequestResult(request, true, response.code, durationMs, retryIndex)
                    } else {
                        EventApiError(
                            request.url.toString(),
                            "${baseResponse.code}:${baseResponse.msg}",
                            reqParams.toString()
                        ).sendEvent()
                        trackApiRequestResult(
                            request,
                            false,
                            response.code,
                            durationMs,
                            retryIndex,
                            errorStage = "business",
                            errorCode = baseResponse.code.toString()
                        )
                    }
                } else {
                    // A 2xx with nothing to parse has no business code, so it counts as a success.
                    EventApiSuccess(request.url.toString(), reqParams.toString()).sendEvent()
                    trackApiRequestResult(request, true, response.code, durationMs, retryIndex)
                }
            } else {
                // HTTP 错误：上报日志
                EventApiError(
                    request.url.toString(),
                    "${response.code}:${response.message}",
                    reqParams.toString()
                ).sendEvent()
                // For example, a 403 that was not refreshed lands here with errorStage "http" and
                // errorCode "403".
                trackApiRequestResult(
                    request,
                    false,
                    response.code,
                    durationMs,
                    retryIndex,
                    errorStage = "http",
                    errorCode = response.code.toString()
                )
            }
        } catch (e: Exception) {
        }
    }

    // ==========================================
    // 接口超时/断网等异常的上报
    // ==========================================
    private fun reportApiException(
        request: Request,
        reqParams: Map<String, String>,
        t: Throwable,
        durationMs: Long
    ) {
        try {
            // SocketTimeoutException is a subclass of InterruptedIOException; other
            // InterruptedIOExceptions count as timeouts only when their message mentions "timeout"
            // in any case. For example, InterruptedIOException("timeout") gives
            // "timeout:InterruptedIOException".
            val isTimeout =
                t is SocketTimeoutException || (t is InterruptedIOException && t.message?.contains(
                    "timeout",
                    true
                ) == true)
            val errMsg = if (isTimeout) "timeout:${t.javaClass.simpleName}" else "exception:${t.javaClass.simpleName}"

            // 超时和其他异常同样上报
            EventApiError(
                request.url.toString(),
                errMsg,
                reqParams.toString()
            ).sendEvent()
            // There is no response, so the HTTP code is null and the exception's class name serves
            // as the error code.
            trackApiRequestResult(
                request,
                false,
                null,
                durationMs,
                retryIndex = 0,
                errorStage = "network_request",
                errorCode = t.javaClass.simpleName
            )
        } catch (e: Exception) {
        }
    }

    /**
     * The path, or the host when the path is blank, is the API name; the current VPN session ids
     * and remote config version are attached when present.
     */
    private fun trackApiRequestResult(
        request: Request,
        success: Boolean,
        httpCode: Int?,
        durationMs: Long,
        retryIndex: Int,
        errorStage: String? = null,
        errorCode: String? = null
    ) {
        val endpoint = request.url.encodedPath
        // Calls to the performance upload endpoint skip only this tracking step; their EventApi
        // events are still sent.
        if (endpoint.contains("performance/batchReport")) return

        val vpnSession = SSLogApi.vpn.currentSession
        SSLogApi.basic.trackApiRequestResult(
            apiName = endpoint.ifBlank { request.url.host },
            success = success,
            httpCode = httpCode,
            durationMs = durationMs,
            errorStage = errorStage,
            errorCode = errorCode,
            retryIndex = retryIndex,
            vpnSessionId = vpnSession?.vpnSessionId,
            connectionId = vpnSession?.connectionId,
            configVersion = GoxApiRemoteConfig.getInstance().currentConfig.version.toString()
        )
    }

    /**
     * Converts nanoseconds to whole milliseconds, rounding down: 2,500,000 ns gives 2 ms. Negative
     * values are clamped to 0.
     */
    private fun durationMs(startNs: Long): Long =
        ((System.nanoTime() - startNs) / 1_000_000L).coerceAtLeast(0L)

    /**
     * Runs the login call synchronously on the intercepting thread. It returns the new user info
     * only for a 2xx reply with a non-empty body whose JSON code is 0; every other outcome,
     * including any exception, gives null.
     */
    private fun refreshUserInfo(originalRequest: Request): GoxApiUserInfo? {
        return try {
            val primaryBaseUrl = GoxApiClient.currentPrimaryBaseUrl()
            val baseHttpUrl = primaryBaseUrl.toHttpUrlOrNull()

            val fullLoginUrl = if (baseHttpUrl != null) {
                baseHttpUrl.newBuilder()
                    .addPathSegments("api/v3/passport/auth/loginByAid")
                    .build()
            } else {
                originalRequest.url.newBuilder()
                    .encodedPath("/api/v3/passport/auth/loginByAid")
                    .query(null)
                    .build()
            }

            // Builds the same request body that the loginByAid endpoint takes, keyed by the
            // persistent device id.
            val deviceId = GoxApiAppUtils.getPersistentDeviceId(GoxApiCoreApp.instance)
            val body = GoxApiLoginByIdRequest(
                deviceId,
                GoxApiReportMetadata(true)
            )
            val jsonBody = Gson().toJson(body)
            val requestBody = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())

            val loginRequest = Request.Builder()
                .url(fullLoginUrl)
                .post(requestBody)
                .build()

            // use closes the response whichever branch returns.
            val response = refreshClient.newCall(loginRequest).execute()
            response.use {
                if (response.isSuccessful) {
                    val responseBody = response.body?.string()
                    if (!responseBody.isNullOrEmpty()) {
                        val typeToken = object : TypeToken<GoxApiBaseResponse<GoxApiUserInfo>>() {}.type
                        val baseResponse = Gson().fromJson<GoxApiBaseResponse<GoxApiUserInfo>>(responseBody, typeToken)
                        if (baseResponse.code == 0) {
                            baseResponse.data
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes the JSON copy to prefs before the in-memory copy; an exception is swallowed, so the
     * retry still goes ahead with the fresh credentials.
     */
    private fun updateUserInfo(userInfo: GoxApiUserInfo) {
        try {
            GoxApiPrefs.getInstance().pfUserInfo = Gson().toJson(userInfo)
            GoxApiCoreApp.userInfo = userInfo
        } catch (e: Exception) { }
    }

    /**
     * Replaces only the credentials the request already carries: the Authorization header gets
     * auth_data, and a token query parameter gets token. A request with neither is resent
     * unchanged apart from the retry header.
     */
    private fun buildRetryRequest(request: Request, userInfo: GoxApiUserInfo): Request {
        val builder = request.newBuilder()
            .header(HEADER_TOKEN_RETRY, "1")
        if (request.header("Authorization") != null) {
            builder.header("Authorization", userInfo.auth_data)
        }
        if (request.url.queryParameter("token") != null) {
            builder.url(request.url.newBuilder().setQueryParameter("token", userInfo.token).build())
        }
        return builder.build()
    }
}
