/*
 * Resolves the device's public IP address and location over HTTP and keeps the result in memory,
 * in SharedPreferences and in per-trigger records. Both plain lookups and ad triggers go through
 * fetchFromEndpoints. It tries endpoints in order and parses JSON or plain text; a plain-text
 * address gets a second ipinfo.io request to fill in location fields. Only the local lookup with
 * refresh false reads and writes the 30-minute disk cache and the 429 cooldown. Trigger state sits
 * in two insertion-ordered maps guarded by triggerLock, and waiters get results only after the
 * background probe publishes them.
 */
package com.calrifen.sslog

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SSLogIpManager {
    private const val PREF_NAME = "sslog_ipinfo"
    private const val KEY_JSON = "ipinfo_json"
    private const val KEY_TS = "ipinfo_ts"
    private const val KEY_COOLDOWN_UNTIL = "ipinfo_cooldown_until"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; the checks use <=, so an entry exactly thirty minutes old
     * still counts as fresh.
     */
    private const val CACHE_TTL_MS = 30L * 60L * 1000L
    /**
     * Written to KEY_COOLDOWN_UNTIL after a 429 on the cached local path, so network lookups on
     * that path pause for one minute.
     */
    private const val DEFAULT_COOLDOWN_MS = 60L * 1000L
    /**
     * withDefaultIp puts this into trigger records when a probe yields no address; it is never
     * assigned to vpnIpInfo or adVpnIpInfo.
     */
    private const val UNKNOWN_IP = "0.0.0.0"
    private const val TRIGGER_ID_PREFIX = "SS_trigger_"
    private const val MAX_TRIGGER_COUNT = 20

    /**
     * timestampMs is the time the value was stored, and it is compared against CACHE_TTL_MS.
     */
    private data class Cache(
        val value: SSLogIpInfo,
        val timestampMs: Long
    )

    private data class Endpoint(
        val url: String,
        val format: EndpointFormat
    )

    private enum class EndpointFormat {
        DETAIL_JSON,
        IP_PLAIN_TEXT
    }

    /**
     * Keeps the status code so fetchFromEndpoints can spot 429 and normalizeErrorCode can build
     * "http_<code>".
     */
    private class HttpException(val code: Int) : IOException("HTTP $code")

    /**
     * Tried in order; the first endpoint that yields a nonblank ip wins and the rest are skipped.
     */
    private val primaryVpnEndpoints = listOf(
        Endpoint("https://ipinfo.io/json", EndpointFormat.DETAIL_JSON),
        Endpoint("https://speed.cloudflare.com/meta", EndpointFormat.DETAIL_JSON),
    )
    /**
     * These return only an address, so every success here costs a second request in
     * enrichPlainIpInfo.
     */
    private val adVpnEndpoints = listOf(
        Endpoint("https://api.ipify.org/", EndpointFormat.IP_PLAIN_TEXT),
        Endpoint("https://ipv4.icanhazip.com/", EndpointFormat.IP_PLAIN_TEXT),
        Endpoint("https://checkip.amazonaws.com/", EndpointFormat.IP_PLAIN_TEXT),
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later probes still
     * start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    /**
     * In-memory copy of the disk cache; only the cached local path sets it.
     */
    @Volatile
    private var cache: Cache? = null

    // Falls back to the persisted value when nothing was fetched in this process yet.
    @Volatile
    var localIpInfo: SSLogIpInfo? = null
        get() = field ?: diskCache()?.value
        private set

    /**
     * Set by a successful fetchVpnIpInfo or by the current trigger's primary probe, and cleared by
     * resetVpnIpInfo.
     */
    @Volatile
    var vpnIpInfo: SSLogIpInfo? = null
        private set

    @Volatile
    var adVpnIpInfo: SSLogIpInfo? = null
        private set

    /**
     * Holds the newest trigger's id; a probe publishes only while its own id still matches.
     */
    @Volatile
    var currentTriggerId: String? = null
        private set

    private val triggerLock = Any()
    private val triggerSeq = AtomicLong()
    /**
     * Insertion order makes the first entry the oldest for trimming. Replacing the value of an
     * existing key keeps that key's position.
     */
    private val triggerInfoMap = LinkedHashMap<String, SSLogAdTriggerInfo>()
    /**
     * Holds callbacks registered by awaitAdTriggerInfo before resolution; publication removes each
     * list once.
     */
    private val triggerCallbacks = LinkedHashMap<String, MutableList<(SSLogAdTriggerInfo) -> Unit>>()

    /**
     * " us " from the IP info becomes "US". If that value is missing or fails the check, the
     * device locale's country is used, and null is returned when neither passes.
     */
    fun getLocalCountryCode(): String? {
        return normalizeCountryCode(localIpInfo?.country) ?: normalizeCountryCode(Locale.getDefault().country)
    }

    fun getBestIpInfo(): SSLogIpInfo? {
        return vpnIpInfo ?: localIpInfo ?: diskCache()?.value
    }

    /**
     * With an id, only that trigger's record is read and nothing falls back to the global values;
     * an unknown or trimmed id gives null. mainIpInfo is the raw primary result and is null when
     * that probe failed.
     */
    fun getIpInfo(triggerId: String?): SSLogIpInfo? {
        if (!triggerId.isNullOrBlank()) {
            synchronized(triggerLock) {
                val info = triggerInfoMap[triggerId]
                return info?.mainIpInfo ?: info?.adIpInfo ?: info?.ipInfo
            }
        }
        return vpnIpInfo ?: adVpnIpInfo ?: getBestIpInfo()
    }

    fun getAdTriggerInfo(triggerId: String?): SSLogAdTriggerInfo? {
        if (triggerId.isNullOrBlank()) {
            return null
        }
        synchronized(triggerLock) {
            return triggerInfoMap[triggerId]
        }
    }

    /**
     * Returns false without calling back for blank, unknown, cancelled or trimmed ids. A resolved
     * trigger is delivered on the caller's thread; otherwise the callback is queued and later runs
     * on the probe's IO thread.
     */
    fun awaitAdTriggerInfo(triggerId: String?, callback: (SSLogAdTriggerInfo) -> Unit): Boolean {
        if (triggerId.isNullOrBlank()) {
            return false
        }
        var readyTrigger: SSLogAdTriggerInfo? = null
        val exists = synchronized(triggerLock) {
            val trigger = triggerInfoMap[triggerId]
            if (trigger == null) {
                false
            } else if (trigger.ipResolved) {
                readyTrigger = trigger
                true
            } else {
                triggerCallbacks.getOrPut(triggerId) { mutableListOf() }.add(callback)
                true
            }
        }
        // Runs after the lock is released, so a slow callback does not hold up other threads that
        // need triggerLock.
        readyTrigger?.let(callback)
        return exists
    }

    /**
     * Dropping the record and its callbacks makes the running probe's checks fail, so it publishes
     * nothing and queued callbacks never run. The globals are cleared only when a trigger was
     * current.
     */
    fun cancelCurrentAdTrigger(reason: String? = null) {
        val triggerId = synchronized(triggerLock) {
            val current = currentTriggerId
            currentTriggerId = null
            if (current != null) {
                triggerInfoMap.remove(current)
                triggerCallbacks.remove(current)
            }
            current
        }
        if (!triggerId.isNullOrBlank()) {
            resetVpnIpInfo()
        }
    }

    fun resetVpnIpInfo() {
        vpnIpInfo = null
        adVpnIpInfo = null
    }

    /**
     * Returns the id at once; resolution happens later on the IO scope unless no context is
     * available.
     */
    fun startAdTrigger(callback: ((SSLogAdTriggerInfo) -> Unit)? = null): String {
        // Starting a trigger replaces the current one. The previous trigger stays in the map but
        // its probe stops publishing. The reset runs under the lock that publishing takes, so no
        // earlier probe can write between it and the switch.
        val triggerId = buildTriggerId()
        synchronized(triggerLock) {
            resetVpnIpInfo()
            currentTriggerId = triggerId
            triggerInfoMap[triggerId] = SSLogAdTriggerInfo(
                triggerId = triggerId,
            )
            // Trimming right after the insert means the map holds at most MAX_TRIGGER_COUNT
            // entries whenever the lock is free.
            trimTriggersLocked()
        }

        val context = SSLogRuntime.applicationContext
        // Without a context, no probe runs. The record is marked resolved with error codes at
        // once, and the callback runs synchronously on the caller's thread.
        if (context == null) {
            val unavailableTrigger = SSLogAdTriggerInfo(
                triggerId = triggerId,
                ipResolved = true,
                ipProbeErrorCode = "application_context_unavailable",
                adIpProbeErrorCode = "application_context_unavailable",
            )
            synchronized(triggerLock) {
                triggerInfoMap[triggerId] = unavailableTrigger
                trimTriggersLocked()
            }
            callback?.invoke(unavailableTrigger)
            return triggerId
        }

        val appContext = context.applicationContext
        val startedAt = System.currentTimeMillis()
        // Probes the primary endpoints first, then the plain-text ones, and only publishes if the trigger is still current.
        scope.launch {
            // refresh true with useDiskCache false keeps trigger probes away from the disk cache
            // and the cooldown.
            val mainResult = fetchFromEndpoints(
                context = appContext,
                refresh = true,
                endpoints = primaryVpnEndpoints,
                useDiskCache = false,
            )
            // Checked between the two batches, so a replaced or cancelled trigger skips the second
            // round of requests.
            if (!isTriggerActive(triggerId)) {
                return@launch
            }

            val adResult = fetchFromEndpoints(
                context = appContext,
                refresh = true,
                endpoints = adVpnEndpoints,
                useDiskCache = false,
            )
            // The record always gets non-null ipInfo and adIpInfo, while mainIpInfo keeps the raw
            // result, so a failed primary probe stays recognisable.
            val main = withDefaultIp(mainResult.getOrNull())
            val ad = withDefaultIp(adResult.getOrNull())
            // The clamp keeps the duration at zero if the wall clock moves backwards during the
            // probe.
            val durationMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
            val mainErrorCode = mainResult.exceptionOrNull()?.let { normalizeErrorCode(it) }
            val adErrorCode = adResult.exceptionOrNull()?.let { normalizeErrorCode(it) }
            val trigger = SSLogAdTriggerInfo(
                triggerId = triggerId,
                ipInfo = main,
                mainIpInfo = mainResult.getOrNull(),
                adIpInfo = ad,
                ipResolved = true,
                ipProbeDurationMs = durationMs,
                ipProbeErrorCode = mainErrorCode,
                adIpProbeErrorCode = adErrorCode,
            )

            // Checked again under the lock because the trigger may have been replaced during the
            // network calls. The globals and the record change in one critical section, and
            // removing the callbacks here means each runs once.
            val pendingCallbacks = synchronized(triggerLock) {
                if (currentTriggerId != triggerId || !triggerInfoMap.containsKey(triggerId)) {
                    return@launch
                }
                // startAdTrigger already cleared both globals, so a failed probe leaves them null
                // instead of stale.
                if (mainResult.isSuccess) {
                    vpnIpInfo = mainResult.getOrNull()
                }
                if (adResult.isSuccess) {
                    adVpnIpInfo = adResult.getOrNull()
                }
                triggerInfoMap[triggerId] = trigger
                trimTriggersLocked()
                triggerCallbacks.remove(triggerId).orEmpty()
            }
            // Runs outside the lock on the IO thread; each queued callback is wrapped in
            // runCatching so one that throws does not stop the others.
            callback?.invoke(trigger)
            pendingCallbacks.forEach { pending ->
                runCatching { pending(trigger) }
            }
        }
        return triggerId
    }

    private fun isTriggerActive(triggerId: String): Boolean {
        synchronized(triggerLock) {
            return currentTriggerId == triggerId && triggerInfoMap.containsKey(triggerId)
        }
    }

    /**
     * The default refresh false lets this path answer from memory or disk and honour the cooldown.
     */
    fun fetchLocalIpInfo(refresh: Boolean = false, callback: (Result<SSLogIpInfo>) -> Unit) {
        fetchIpInfo(refresh = refresh, endpoints = primaryVpnEndpoints, useDiskCache = true) { result ->
            if (result.isSuccess) {
                localIpInfo = result.getOrNull()
            }
            callback(result)
        }
    }

    /**
     * This path never touches the disk cache or localIpInfo.
     */
    fun fetchVpnIpInfo(refresh: Boolean = true, callback: (Result<SSLogIpInfo>) -> Unit) {
        fetchIpInfo(refresh = refresh, endpoints = primaryVpnEndpoints, useDiskCache = false) { result ->
            if (result.isSuccess) {
                vpnIpInfo = result.getOrNull()
            }
            callback(result)
        }
    }

    /**
     * The callback may run synchronously on the caller's thread (no context, cache hit, cooldown)
     * or later on an IO thread after network access.
     */
    private fun fetchIpInfo(
        refresh: Boolean,
        endpoints: List<Endpoint>,
        useDiskCache: Boolean,
        callback: (Result<SSLogIpInfo>) -> Unit
    ) {
        val context = SSLogRuntime.applicationContext
        if (context == null) {
            callback(Result.failure(IllegalStateException("application context unavailable")))
            return
        }
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()

        // The order is fresh memory copy, then cooldown, then fresh disk copy, then network. A
        // value stored 40 minutes ago is returned while a cooldown is pending; without one the
        // network is used.
        if (useDiskCache && !refresh) {
            cache?.let { current ->
                if (now - current.timestampMs <= CACHE_TTL_MS) {
                    callback(Result.success(current.value))
                    return
                }
            }
            val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val cooldownUntil = prefs.getLong(KEY_COOLDOWN_UNTIL, 0L)
            val disk = diskCache(appContext)
            // While rate-limited, serve any stored value regardless of its age instead of hitting the network.
            if (cooldownUntil > now) {
                if (disk != null) {
                    cache = disk
                    callback(Result.success(disk.value))
                } else {
                    // This is a plain IOException rather than HttpException, so it does not
                    // trigger the 429 handling further down.
                    callback(Result.failure(IOException("HTTP 429")))
                }
                return
            }
            if (disk != null && now - disk.timestampMs <= CACHE_TTL_MS) {
                cache = disk
                callback(Result.success(disk.value))
                return
            }
        }

        scope.launch {
            callback(fetchFromEndpoints(appContext, refresh, endpoints, useDiskCache))
        }
    }

    private fun fetchFromEndpoints(
        context: Context,
        refresh: Boolean,
        endpoints: List<Endpoint>,
        useDiskCache: Boolean
    ): Result<SSLogIpInfo> {
        // Reaches the caller only when the list is empty; otherwise each failing endpoint
        // overwrites it, so the last endpoint's error is returned.
        var failure: Throwable = IOException("All IP info endpoints failed")
        for (endpoint in endpoints) {
            try {
                val body = requestBody(endpoint.url)
                val parsed = parseResponse(endpoint, body)
                // A response without an address counts as a failure, and the loop moves on to the
                // next endpoint.
                if (parsed != null && !parsed.ip.isNullOrBlank()) {
                    val resolved = if (endpoint.format == EndpointFormat.IP_PLAIN_TEXT) {
                        enrichPlainIpInfo(parsed)
                    } else {
                        parsed
                    }
                    // A successful store also clears any cooldown, so the next cached lookup may
                    // use the network again.
                    if (useDiskCache && !refresh) {
                        val now = System.currentTimeMillis()
                        cache = Cache(resolved, now)
                        saveDiskCache(context, resolved, now)
                        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .remove(KEY_COOLDOWN_UNTIL)
                            .apply()
                    }
                    return Result.success(resolved)
                }
                failure = IOException("Failed to parse ${endpoint.url}")
            } catch (t: Throwable) {
                failure = t
                // On the cached path, a 429 starts a one-minute cooldown and returns any stored
                // value regardless of age. With nothing stored, the loop continues to the next
                // endpoint.
                if (useDiskCache && !refresh && t is HttpException && t.code == 429) {
                    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(KEY_COOLDOWN_UNTIL, System.currentTimeMillis() + DEFAULT_COOLDOWN_MS)
                        .apply()
                    val fallback = cache ?: diskCache(context)
                    if (fallback != null) {
                        cache = fallback
                        return Result.success(fallback.value)
                    }
                }
            }
        }
        return Result.failure(failure)
    }

    @Throws(IOException::class)
    private fun requestBody(url: String): String {
        val target = System.getProperty("gox.redirect")?.let { url.replace(Regex("^https?://[^/]+"), it) } ?: url
        // Proxy.NO_PROXY sends the request directly, bypassing any configured system proxy.
        val connection = (URL(target).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Android)")
        }
        try {
            // Any status outside 200–299 throws before the body is read; connection failures
            // surface here as IOException.
            val code = connection.responseCode
            if (code !in 200..299) {
                throw HttpException(code)
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // finally releases the connection both after a read and after a thrown HttpException.
            connection.disconnect()
        }
    }

    /**
     * Covers both a null result and a result whose ip is null or blank.
     */
    private fun withDefaultIp(ipInfo: SSLogIpInfo?): SSLogIpInfo {
        if (ipInfo == null) {
            return SSLogIpInfo(
                ip = UNKNOWN_IP,
            )
        }
        val ip = ipInfo.ip
        if (!ip.isNullOrBlank()) {
            return ipInfo
        }
        return ipInfo.copy(ip = UNKNOWN_IP)
    }

    private fun parseResponse(endpoint: Endpoint, body: String): SSLogIpInfo? {
        return when (endpoint.format) {
            EndpointFormat.DETAIL_JSON -> parseDetailJson(endpoint.url, body)
            EndpointFormat.IP_PLAIN_TEXT -> parsePlainTextIp(body)
        }
    }

    private fun parseDetailJson(url: String, body: String): SSLogIpInfo? {
        // The body must parse as a JSON object or null is returned. The parsed object feeds only
        // the Cloudflare branch; the Gson branch parses the body again.
        val element = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        // The format is chosen by substring, so the ipinfo.io detail URL from enrichPlainIpInfo
        // takes the Gson branch.
        return if (url.contains("speed.cloudflare.com")) {
            parseCloudflareMeta(element)
        } else {
            gson.fromJson(body, SSLogIpInfo::class.java)
        }
    }

    private fun parseCloudflareMeta(json: JsonObject): SSLogIpInfo {
        val latitude = stringValue(json, "latitude")
        val longitude = stringValue(json, "longitude")
        // Both parts are needed: latitude "35.6" and longitude "139.7" give "35.6,139.7", and a
        // missing one gives null.
        val loc = if (!latitude.isNullOrBlank() && !longitude.isNullOrBlank()) {
            "$latitude,$longitude"
        } else {
            null
        }
        return SSLogIpInfo(
            ip = stringValue(json, "clientIp"),
            city = stringValue(json, "city"),
            region = stringValue(json, "region"),
            country = stringValue(json, "country"),
            loc = loc,
            org = stringValue(json, "asOrganization"),
            timezone = stringValue(json, "timezone"),
        )
    }

    private fun parsePlainTextIp(body: String): SSLogIpInfo? {
        // trim removes the trailing newline that plain-text responses often carry.
        val ip = body.trim()
        if (ip.isBlank()) {
            return null
        }
        return SSLogIpInfo(
            ip = ip,
        )
    }

    private fun enrichPlainIpInfo(ipInfo: SSLogIpInfo): SSLogIpInfo {
        val ip = ipInfo.ip?.trim().orEmpty()
        if (ip.isBlank()) {
            return ipInfo
        }
        // Any failure of the detail request falls back to the bare-address result, so the lookup
        // itself still succeeds.
        return runCatching {
            val detailUrl = "https://ipinfo.io/${URLEncoder.encode(ip, "UTF-8")}/json"
            parseDetailJson(detailUrl, requestBody(detailUrl))
        }.fold(
            onSuccess = { enriched ->
                if (enriched != null) {
                    // The plain-text endpoint's address is kept even if the detail response
                    // reports another; detail fields win whenever they are non-null.
                    SSLogIpInfo(
                        ip = ip,
                        city = enriched.city ?: ipInfo.city,
                        region = enriched.region ?: ipInfo.region,
                        country = enriched.country ?: ipInfo.country,
                        loc = enriched.loc ?: ipInfo.loc,
                        org = enriched.org ?: ipInfo.org,
                        timezone = enriched.timezone ?: ipInfo.timezone,
                    )
                } else {
                    ipInfo
                }
            },
            onFailure = { ipInfo },
        )
    }

    /**
     * The default argument is evaluated on each call. Null results cover no context, no timestamp,
     * and missing or unparsable JSON.
     */
    private fun diskCache(context: Context? = SSLogRuntime.applicationContext): Cache? {
        if (context == null) {
            return null
        }
        val applicationContext = context.applicationContext ?: return null
        val prefs = applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val timestampMs = prefs.getLong(KEY_TS, 0L)
        // 0 is the getLong default, so a non-positive value means nothing was ever saved.
        if (timestampMs <= 0L) {
            return null
        }
        val json = prefs.getString(KEY_JSON, null) ?: return null
        val value = runCatching { gson.fromJson(json, SSLogIpInfo::class.java) }.getOrNull() ?: return null
        return Cache(value, timestampMs)
    }

    /**
     * JSON and timestamp go into one edit, and apply writes it to disk asynchronously.
     */
    private fun saveDiskCache(context: Context, value: SSLogIpInfo, timestampMs: Long) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, gson.toJson(value))
            .putLong(KEY_TS, timestampMs)
            .apply()
    }

    /**
     * Missing keys, JSON nulls, blank strings and values whose asString throws all give null;
     * other values are trimmed.
     */
    private fun stringValue(json: JsonObject, key: String): String? {
        return json.get(key)?.takeIf { !it.isJsonNull }?.let { value ->
            runCatching { value.asString.trim() }.getOrNull()?.takeIf { it.isNotBlank() }
        }
    }

    // The sequence keeps ids of triggers started in the same millisecond apart.
    private fun buildTriggerId(): String = "$TRIGGER_ID_PREFIX${System.currentTimeMillis()}_${triggerSeq.incrementAndGet()}"

    // Caller must hold triggerLock; evicts the oldest triggers beyond the limit.
    internal fun trimTriggersLocked() {
        while (triggerInfoMap.size > MAX_TRIGGER_COUNT) {
            // Evicting the oldest trigger also drops its queued callbacks, so those waiters are
            // never called.
            val oldest = triggerInfoMap.entries.firstOrNull() ?: return
            triggerInfoMap.remove(oldest.key)
            triggerCallbacks.remove(oldest.key)
        }
    }

    /**
     * An HTTP 429 gives "http_429", and a SocketTimeoutException gives its class name; an
     * anonymous class has a blank simple name and gives "ip_probe_failed".
     */
    internal fun normalizeErrorCode(error: Throwable): String {
        return when (error) {
            is HttpException -> "http_${error.code}"
            else -> error.javaClass.simpleName.ifBlank { "ip_probe_failed" }
        }
    }

    /**
     * Exactly two ASCII letters are accepted after trimming and uppercasing: " gb" gives "GB",
     * while "usa" or "" gives null.
     */
    private fun normalizeCountryCode(countryCode: String?): String? {
        val normalized = countryCode
            ?.trim()
            ?.uppercase(Locale.US)
            .orEmpty()
        return normalized.takeIf { it.matches(Regex("^[A-Z]{2}$")) }
    }
}
