/*
 * Builds Retrofit services for a primary and a secondary API route over one shared OkHttp client.
 * Requests aimed at the built-in primary host go through an interceptor that swaps in the base URL
 * most recently stored by applyPrimaryBaseUrl, so the primary route can move at runtime without
 * rebuilding Retrofit. The stored URL is read on each request, so a change affects only later
 * calls. The secondary route is fixed on first use, and the gox.redirect system property can
 * replace its scheme and host.
 */
package com.elrinix.linkapi.api.request

import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object GoxApiClient {

    // Primary route
    private const val BASE_URL_PRIMARY = "https://primary-api.example/"

    // Secondary backup route
    const val BASE_URL_SECONDARY = "https://backup-api.example/"

    /**
     * Parsed once; it serves as the default target and as the host and port the interceptor
     * matches.
     */
    private val fallbackPrimaryUrl: HttpUrl =
        BASE_URL_PRIMARY.toHttpUrl()

    /**
     * Volatile so a value written on one thread is seen by the threads running requests.
     */
    @Volatile
    private var primaryBaseUrl: HttpUrl = fallbackPrimaryUrl

    // Redirects requests aimed at the built-in primary host to the currently applied primary base URL.
    private class PrimaryBaseUrlInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val requestUrl = request.url
            // Read once so a single request uses one target even if the URL changes meanwhile.
            val targetPrimaryUrl = primaryBaseUrl

            // Only host and port are compared, so requests to the secondary host pass through
            // unchanged.
            if (
                requestUrl.host == fallbackPrimaryUrl.host &&
                requestUrl.port == fallbackPrimaryUrl.port
            ) {
                if (targetPrimaryUrl == fallbackPrimaryUrl) {
                    return chain.proceed(request)
                }

                val rewrittenUrl = rewrite(
                    requestUrl = requestUrl,
                    target = targetPrimaryUrl
                )

                val newRequest = request.newBuilder()
                    .url(rewrittenUrl)
                    .build()

                return chain.proceed(newRequest)
            }

            return chain.proceed(request)
        }

        private fun rewrite(
            requestUrl: HttpUrl,
            target: HttpUrl
        ): HttpUrl {
            // Example: the built-in path "/" trims to "", so a request path "/v1/config" gives the
            // relative path "v1/config".
            val fallbackPath = fallbackPrimaryUrl.encodedPath.removeSuffix("/")
            val requestPath = requestUrl.encodedPath

            val relativePath = when {
                fallbackPath.isEmpty() -> requestPath.removePrefix("/")
                requestPath == fallbackPath -> ""
                requestPath.startsWith("$fallbackPath/") ->
                    requestPath.removePrefix("$fallbackPath/")
                else -> requestPath.removePrefix("/")
            }

            // Example: a target path "/api/" or "/api" plus "v1/config" gives "/api/v1/config"
            // either way.
            val targetPath = target.encodedPath.let { path ->
                if (relativePath.isEmpty()) {
                    path
                } else if (path.endsWith("/")) {
                    path + relativePath
                } else {
                    "$path/$relativePath"
                }
            }

            // Scheme, host and port come from the target, while the query and fragment are copied
            // from the original request.
            return target.newBuilder()
                .encodedPath(targetPath)
                .encodedQuery(requestUrl.encodedQuery)
                .fragment(requestUrl.fragment)
                .build()
        }
    }

    /**
     * Interceptors run in the order added, so GoxApiRequestInterceptor sees the already rewritten
     * URL.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(PrimaryBaseUrlInterceptor())
        .addInterceptor(GoxApiRequestInterceptor())
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Applies the primary API route; blank or unparsable values fall back to the built-in primary URL.
     */
    fun applyPrimaryBaseUrl(url: String?) {
        // Any null returned by normalizeBaseUrl restores the built-in URL.
        primaryBaseUrl = normalizeBaseUrl(url) ?: fallbackPrimaryUrl
    }

    fun currentPrimaryBaseUrl(): String {
        return primaryBaseUrl.toString()
    }

    private fun normalizeBaseUrl(url: String?): HttpUrl? {
        // Null and whitespace-only input both become empty here.
        val trimmedUrl = url
            ?.trim()
            .orEmpty()

        if (trimmedUrl.isEmpty()) {
            return null
        }

        val schemedUrl = when {
            trimmedUrl.startsWith("http://") -> trimmedUrl
            trimmedUrl.startsWith("https://") -> trimmedUrl
            else -> "https://$trimmedUrl"
        }

        val finalUrl = if (schemedUrl.endsWith("/")) {
            schemedUrl
        } else {
            "$schemedUrl/"
        }

        // Returns null when the text cannot be parsed, which sends the caller back to the default.
        return finalUrl.toHttpUrlOrNull()
    }

    private val retrofitPrimary: Retrofit by lazy {
        // Always built on the built-in URL; the interceptor handles redirection.
        createRetrofit(BASE_URL_PRIMARY)
    }

    private val retrofitSecondary: Retrofit by lazy {
        createRetrofit(System.getProperty("gox.redirect")?.let { BASE_URL_SECONDARY.replace(Regex("^https?://[^/]+"), it) } ?: BASE_URL_SECONDARY)
    }

    private fun createRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(NetworkResultAdapterFactory())
            .build()
    }

    private inline fun <reified T> Retrofit.create(): T {
        return this.create(T::class.java)
    }

    val rocketService: GoxApiNetworkService by lazy {
        retrofitPrimary.create()
    }

    val rocketBackupService: GoxApiNetworkService by lazy {
        retrofitSecondary.create()
    }

    fun extractDomain(): String {
        // Returns the host of the applied primary URL, or "" if parsing fails or the host is null.
        return try {
            val urlString = currentPrimaryBaseUrl()
            val uri = URI(urlString)
            uri.host!!
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
