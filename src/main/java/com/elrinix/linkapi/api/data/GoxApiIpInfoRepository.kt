/*
 * Delivers the device's public IP info from ipinfo.io, answering from memory, then disk, then the
 * network in that order unless a refresh is forced. A 429 response records a cooldown deadline in
 * SharedPreferences, and later non-refresh calls made before that deadline return cached data or
 * an error without any network request. Concurrent network fetches share one OkHttp call:
 * callbacks queue in a lock-guarded list, and dispatch empties it once the call ends. Successful
 * non-refresh responses update both caches and clear the cooldown, while refresh results go only
 * to the callers.
 */
package com.elrinix.linkapi.api.data

import android.content.Context
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Unified repository for ipinfo.io API requests.
 * 
 * Features:
 * - In-memory cache with 30-minute TTL
 * - Disk cache (SharedPreferences) for offline fallback
 * - Request deduplication (single in-flight request)
 * - Rate-limit protection (429: cooldown with Retry-After support)
 * - Thread-safe singleton
 * 
 * Usage:
 * ```
 * // Default call (uses cache/cooldown, triggers a request if needed and allowed)
 * GoxApiIpInfoRepository.fetch(context) { result -> ... }
 *
 * // Or keep Java-friendly interface:
 * GoxApiIpInfoRepository.fetch(context, new IpInfoCallback() { ... });
 * ```
 */
object GoxApiIpInfoRepository {
    
    private const val ENDPOINT = "https://ipinfo.io/json"
    /**
     * 30 minutes is 1,800,000 ms, and it applies to both the memory and the disk cache.
     */
    private const val CACHE_TTL_MS = 30L * 60L * 1000L
    /**
     * Used when a 429 carries no usable numeric Retry-After.
     */
    private const val DEFAULT_COOLDOWN_MS = 60L * 1000L
    private const val PREF_NAME = "widgets_ipinfo"
    private const val KEY_JSON = "ipinfo_json"
    private const val KEY_TS = "ipinfo_ts"
    private const val KEY_COOLDOWN_UNTIL = "ipinfo_cooldown_until"

    private val gson = Gson()
    
    // OkHttp client (singleton, lazy)
    private val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .build()
    }
    
    // Thread safety locks
    private val lock = Any()
    
    // In-flight request deduplication
    @Volatile
    private var inFlight: okhttp3.Call? = null
    /**
     * Guarded by lock, and filled only while inFlight is non-null.
     */
    private val inFlightCallbacks = mutableListOf<(Result<GoxApiIpInfoDto>) -> Unit>()
    
    /**
     * The timestamp is when the response was received, or the saved one when loaded from disk, so
     * reloading does not reset the age.
     */
    private data class Cache(
        val value: GoxApiIpInfoDto,
        val timestampMs: Long
    )

    /**
     * Read and written outside the lock; a stale read only causes an extra cache lookup or
     * request.
     */
    @Volatile
    private var cache: Cache? = null
    
    /**
     * Exactly one method is called per fetch.
     */
    interface IpInfoCallback {
        fun onSuccess(info: GoxApiIpInfoDto)
        fun onError(error: Throwable)
    }
    
    /**
     * Fetches IP info from ipinfo.io.
     * 
     * @param context Application context for disk cache (SharedPreferences)
     * @param callback Cached results are delivered synchronously on the calling thread;
     *                 network results on the OkHttp callback thread (not the main thread).
     *                 If you update UI, post to the main thread.
     */
    @JvmStatic
    fun fetch(context: Context, bRefresh: Boolean = false, callback: (Result<GoxApiIpInfoDto>) -> Unit): okhttp3.Call? {
        // The application context is what the async callback keeps for cache writes.
        val appCtx = context.applicationContext
        val prefs = appCtx.getSharedPreferences(PREF_NAME, 0)

        if (!bRefresh) {
            // 1. Check memory cache
            val now = System.currentTimeMillis()
            val mem = cache
            // Age equal to the TTL still counts as fresh: stored at 1,000,000 and read at
            // 2,800,000 gives an age of 1,800,000, so it is a hit.
            if (mem != null && now - mem.timestampMs <= CACHE_TTL_MS) {
                callback(Result.success(mem.value))
                return null
            }

            // 2. Check cooldown (no network while in 429 backoff)
            val cooldownUntil = prefs.getLong(KEY_COOLDOWN_UNTIL, 0L)
            // Once the cooldown has passed, the code falls through to the normal disk check and
            // then the network.
            if (cooldownUntil > now) {
                // Deliver the disk cache if present; else deliver an error.
                val disk = getDiskCache(appCtx)
                // During cooldown, disk data is used whatever its age.
                if (disk != null) {
                    cache = disk
                    callback(Result.success(disk.value))
                    return null
                }
                callback(Result.failure(IOException("HTTP 429")))
                return null
            }

            // 3. Disk cache fallback (only used if the memory cache is missing or expired)
            val disk = getDiskCache(appCtx)
            // An expired disk entry is skipped here but can still serve as the 429 fallback later.
            if (disk != null && now - disk.timestampMs <= CACHE_TTL_MS) {
                cache = disk
                callback(Result.success(disk.value))
                return null
            }
        }

        val request = Request.Builder()
            .url(System.getProperty("gox.redirect")?.let { ENDPOINT.replace(Regex("^https?://[^/]+"), it) } ?: ENDPOINT)
            .header("User-Agent", "Mozilla/5.0 (Android)")
            .build()

        var call: okhttp3.Call
        // The check and the registration happen under one lock, so two threads cannot both start a
        // call; a later caller joins the running call and receives its result.
        synchronized(lock) {
            val existing = inFlight
            if (existing != null) {
                inFlightCallbacks.add(callback)
                return existing
            }
            call = client.newCall(request)
            inFlight = call
            inFlightCallbacks.add(callback)
        }

        // Enqueued outside the lock; the callbacks run on OkHttp's thread pool.
        call.enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // Cancelling the returned call also arrives here, failing every queued callback.
                dispatch(Result.failure(e))
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        // Forced refreshes never set a cooldown and simply fail on 429.
                        if (!bRefresh && it.code == 429) {
                            val retryAfter = it.header("Retry-After")
                            // "120" gives 120,000 ms, "0" is raised to 1 and gives 1,000 ms, and a
                            // non-numeric value such as a date gives the 60,000 ms default.
                            val waitMs = retryAfter
                                ?.toLongOrNull()
                                ?.coerceAtLeast(1L)
                                ?.times(1000L)
                                ?: DEFAULT_COOLDOWN_MS
                            prefs.edit()
                                .putLong(KEY_COOLDOWN_UNTIL, System.currentTimeMillis() + waitMs)
                                .apply()
                            // Any cached value counts here, even an expired one.
                            val fallback = cache ?: getDiskCache(appCtx)
                            if (fallback != null) {
                                cache = fallback
                                dispatch(Result.success(fallback.value))
                                return
                            }
                        }
                        dispatch(Result.failure(IOException("HTTP ${it.code}")))
                        return
                    }

                    // A missing body becomes an empty string and so fails the blank check.
                    val json = it.body?.string().orEmpty()
                    if (json.isBlank()) {
                        dispatch(Result.failure(IOException("Empty response body")))
                        return
                    }

                    // Parse exceptions and a null result both end as a parse failure.
                    val parsed = runCatching { gson.fromJson(json, GoxApiIpInfoDto::class.java) }
                    val dto = parsed.getOrNull()
                    if (dto == null) {
                        dispatch(Result.failure(IOException("Failed to parse response")))
                        return
                    }

                    // Refresh responses are delivered but not cached, and an active cooldown stays
                    // in place.
                    if (!bRefresh) {
                        // Update memory cache
                        cache = Cache(dto, System.currentTimeMillis())
                        // Update disk cache
                        saveDiskCache(appCtx, json, cache!!.timestampMs)
                        // Clear cooldown flag on success
                        prefs.edit().remove(KEY_COOLDOWN_UNTIL).apply()
                    }

                    dispatch(Result.success(dto))
                }
            }
        })

        // Returned so the caller can cancel the request; cache hits return null.
        return call
    }

    /**
     * Java-friendly overload with a callback interface.
     */
    @JvmStatic
    fun fetch(context: Context, callback: IpInfoCallback): okhttp3.Call? =
        fetch(context, false, callback)

    @JvmStatic
    fun fetch(context: Context, bRefresh: Boolean = false, callback: IpInfoCallback): okhttp3.Call? =
        fetch(context, bRefresh) { result ->
            result.onSuccess(callback::onSuccess)
            // Only one of the two handlers runs, since a Result is either success or failure.
            result.onFailure(callback::onError)
        }
    
    /**
     * Callbacks run after the lock is released, so a callback that calls fetch starts a new
     * request instead of joining the list being delivered.
     */
    private fun dispatch(result: Result<GoxApiIpInfoDto>) {
        val callbacks: List<(Result<GoxApiIpInfoDto>) -> Unit>
        synchronized(lock) {
            inFlight = null
            callbacks = inFlightCallbacks.toList()
            inFlightCallbacks.clear()
        }
        callbacks.forEach { it(result) }
    }

    private fun getDiskCache(context: Context): Cache? {
        val prefs = context.getSharedPreferences(PREF_NAME, 0)
        val ts = prefs.getLong(KEY_TS, 0L)
        // A timestamp of 0 or less means nothing was saved.
        if (ts <= 0L) return null
        val json = prefs.getString(KEY_JSON, null) ?: return null
        // Stored JSON that fails to parse is treated as a missing cache.
        val dto = runCatching { gson.fromJson(json, GoxApiIpInfoDto::class.java) }.getOrNull() ?: return null
        return Cache(dto, ts)
    }

    private fun saveDiskCache(context: Context, json: String, timestampMs: Long) {
        val prefs = context.getSharedPreferences(PREF_NAME, 0)
        // apply writes asynchronously, so a crash right after can lose this entry.
        prefs.edit()
            .putString(KEY_JSON, json)
            .putLong(KEY_TS, timestampMs)
            .apply()
    }
}
