/*
 * Base for the Yandex ad wrappers. It keeps per-instance load state (ad id, load time, retry
 * counter, listeners, last request id) and schedules retry loads with exponential backoff. It
 * reports requests, load results, shows, clicks and paid revenue to SSLog, the analytics logger
 * and AppsFlyer. Paid impression JSON is turned into revenue, micros, currency, precision and
 * network fields before it is reported. The node-district lookup is cached in companion fields
 * shared by every instance. Call beginLoadTiming before endLoadTimingMs, and trackAdRequest reads
 * the retry counter that tryLoadAgain raises.
 */
package com.elrinix.linkapi.ads

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiIpManager
import com.elrinix.linkapi.api.GoxApiRemoteConfig
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.analytics.AdLogStatus
import com.elrinix.linkapi.api.analytics.AdLogType
import com.elrinix.linkapi.api.analytics.GoxApiAFManager
import com.elrinix.linkapi.api.analytics.GoxApiAnalyticsLogger
import com.elrinix.linkapi.api.data.GoxApiNode
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.api.utils.GoxApiPrefs
import com.elrinix.linkapi.api.utils.GoxApiTaskScheduler
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.SSLogIpManager
import com.calrifen.sslog.model.ad.BlockedReason
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.math.pow
import org.json.JSONObject

/**
 * Yandex 廣告封裝基底類別
 *
 * 提供各廣告類型共用的狀態管理、日誌上報、生命週期追蹤等功能。
 * 子類別只需實作 loadSource / showSource / destroySource / isReady。
 */
abstract class GoxApiAdBase {

    // ── 共用欄位 ──────────────────────────────────────────────────────────

    internal var aId: String? = null
    /**
     * Wall-clock milliseconds compared in isAdAvailable. At 0, any realistic cacheDuration makes
     * the ad count as unavailable.
     */
    internal var loadTime: Long = 0
    internal var isLoading: Boolean = false
    /**
     * Number of retries scheduled so far. tryLoadAgain raises and resets it, and trackAdRequest
     * derives the retry index from it.
     */
    @Volatile internal var countTryLoadNow = 0
    /**
     * Elapsed-realtime start of the current load. A value of 0 or less means timing was never
     * started, and endLoadTimingMs then returns 0.
     */
    internal var loadStartElapsedMs: Long = 0L
    internal var loadListener: GoxApiConfig.OnGpLoadListener? = null
    internal var showListener: GoxApiConfig.OnGpDisplayListener? = null
    internal var showActivity: Activity? = null

    /** 廣告展示來源 */
    internal var adShowSource: String = ""
    /**
     * Holds the id returned by the last trackRequest call and is overwritten on every request.
     */
    internal var lastRequestId: String = ""

    companion object {
        const val SCENE_CLICK = 100
        const val SCENE_IMPRESSION = 200

        /**
         * Created once, on first use, and shared by all instances.
         */
        private val gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Gson() }
        @Volatile private var cachedNodeJson: String = ""
        @Volatile private var cachedNodeDistrict: String = ""
    }

    // ── 廣告配置 ──────────────────────────────────────────────────────────

    internal fun getAId(type: SceneType): String? {
        // Picks adIdY when it is non-blank, otherwise adId. If the scene is missing from the
        // config, the result is null.
        val config = GoxApiRemoteConfig.getInstance().currentConfig
        val sceneData = config.getSceneByType(type)
        return sceneData?.adIdY.takeIf { !it.isNullOrBlank() } ?: sceneData?.adId
    }

    // ── 重試 ──────────────────────────────────────────────────────────────

    /** bAdLoadEnabled 成立時以指數退避重試載入，超過次數後重置計數並取消任務 */
    internal fun tryLoadAgain(context: Context, taskName: String) {
        try {
            if (!GoxApiSdk.bAdLoadEnabled) return
            // This caps retries at two. Count 0 becomes 1 with a delay of 2^1·1000 = 2000 ms, and
            // count 1 becomes 2 with 4000 ms. On the next call the count is 2, so it is reset to
            // 0, the task is cancelled and nothing is scheduled.
            if (countTryLoadNow > 1) {
                countTryLoadNow = 0
                GoxApiTaskScheduler.cancel(taskName)
                return
            }
            countTryLoadNow++
            loadListener = null
            val delay = 2.0.pow(countTryLoadNow.toDouble()).toLong() * 1000L
            GoxApiTaskScheduler.start(taskName, delay) {
                // The flag is checked again when the task fires, because it can change during the
                // delay.
                if (GoxApiSdk.bAdLoadEnabled) {
                    loadSource(context, true)
                }
            }
        } catch (_: Throwable) {}
    }

    // ── 快取判斷 ──────────────────────────────────────────────────────────

    internal fun isAdAvailable(cacheDuration: Long): Boolean {
        // Example: loadTime 1000, now 5000 and cacheDuration 3600000 give 4000 < 3600000, so the
        // ad is still available.
        return System.currentTimeMillis() - loadTime < cacheDuration
    }

    /**
     * 檢查快取是否已過期，若有快取但已過期則記錄 CACHE_EXPIRED。
     */
    internal fun markCacheExpiredIfNeeded(sceneType: SceneType, cacheDuration: Long, hasCachedAd: Boolean) {
        // An expiry is only logged when an ad is actually cached, so an empty cache never produces
        // CACHE_EXPIRED.
        if (hasCachedAd && !isAdAvailable(cacheDuration)) {
            SSLogApi.ad.trackCacheExpired(sceneType)
        }
    }

    // ── SS-Log 上報 ───────────────────────────────────────────────────────

    /**
     * 追蹤廣告請求並記錄本次 requestId。
     */
    internal fun trackAdRequest(sceneType: SceneType, adUnitId: String) {
        val scannedTriggerId = SSLogIpManager.currentTriggerId
        // retryIndex is countTryLoadNow − 1, clamped at 0. Count 0 (a first load) and count 1 both
        // report 0, and count 2 reports 1.
        lastRequestId = SSLogApi.ad.trackRequest(sceneType, adUnitId,
            retryIndex = (countTryLoadNow - 1).coerceAtLeast(0),
            triggerId = scannedTriggerId,
            vpnSessionId = SSLogApi.vpn.currentSession?.vpnSessionId,
            connectionId = SSLogApi.vpn.currentSession?.connectionId
        )
    }

    /**
     * 追蹤廣告載入成功，附帶快取時長。
     */
    internal fun trackAdLoadSuccess(sceneType: SceneType, cacheDurationMs: Long) {
        // The network fields are fixed to "yandex", and the second argument is always null.
        SSLogApi.ad.trackLoadSuccess(sceneType, null, "yandex", "yandex", cacheDurationMs)
    }

    internal fun trackAdLoadFailed(context: Context, sceneType: SceneType, errorCode: String, errorMessage: String) {
        SSLogApi.ad.trackLoadFailed(sceneType, "yandex", errorCode, errorMessage)
        // A single load failure is recorded twice: as a load failure and as an engine error with
        // the same code and message.
        SSLogApi.ad.trackJavascriptEngineError(context, sceneType, "yandex", errorCode, errorMessage, "yandex")
    }

    internal fun trackAdShowAttempt(sceneType: SceneType, activity: Activity) {
        // Taking the cached ad is logged, and the next load is marked as a cache refill, before
        // the show attempt itself is tracked.
        SSLogApi.ad.trackCacheTake(sceneType)
        SSLogApi.ad.markNextLoadAsCacheRefill(sceneType)
        SSLogApi.ad.trackShowAttempt(sceneType, activity)
    }

    internal fun trackAdShowBlocked(sceneType: SceneType, blockedReason: BlockedReason, fromScreen: String) {
        SSLogApi.ad.trackShowBlocked(sceneType, blockedReason, fromScreen)
    }

    // ── 廣告日誌上報 ──────────────────────────────────────────────────────

    internal fun beginLoadTiming() {
        loadStartElapsedMs = SystemClock.elapsedRealtime()
    }

    internal fun endLoadTimingMs(): Long {
        val startMs = loadStartElapsedMs
        if (startMs <= 0L) return 0L
        // Clamped at 0 so the result is never negative.
        return (SystemClock.elapsedRealtime() - startMs).coerceAtLeast(0L)
    }

    /**
     * 從快取 prefNode 中解析 district（parentName），避免每次廣告日誌都反序列化 GoxApiNode。
     * 用法：reportAdLog 內呼叫。
     */
    private fun getNodeDistrictCached(): String {
        try {
            val node = GoxApiPrefs.getInstance().prefNode
            // A blank stored node returns "" without touching the shared cache.
            if (node.isBlank()) return ""
            // The cache lives in the companion object, so all ad instances share it. The node JSON
            // is parsed again only when the stored string changes; a string that fails to parse is
            // not cached.
            if (node == cachedNodeJson) return cachedNodeDistrict
            // The district is stored before the JSON key, so a parse failure leaves both fields
            // unchanged.
            cachedNodeDistrict = gson.fromJson(node, GoxApiNode::class.java).parentName
            cachedNodeJson = node
            return cachedNodeDistrict
        } catch (_: Throwable) {
            return ""
        }
    }

    internal fun reportAdLog(
        sceneType: AdLogType,
        adUnitId: String?,
        adLoadingStatus: String? = null,
        adLoadingTimeMs: Long? = null,
        adLoadingErrorCode: String? = null,
        adLoadingErrorMsg: String? = null,
        adShowStatus: String? = null,
        adShowSource: String? = null
    ) {
        try {
            // Any exception from the logger or the lambda is swallowed, so ad reporting never
            // reaches callers.
            GoxApiAnalyticsLogger.getInstance().updateAdLog(sceneType) { log ->
                log.adType = sceneType.code.toString()
                // adType and adId are written on every call, with a null unit id becoming "". The
                // optional fields below are written only when non-null or non-blank.
                log.adId = adUnitId ?: ""

                if (!adLoadingStatus.isNullOrBlank()) {
                    log.adLoadingStatus = adLoadingStatus
                }
                if (adLoadingTimeMs != null) {
                    log.adLoadingTime = adLoadingTimeMs.toString()
                }
                if (!adLoadingErrorCode.isNullOrBlank()) {
                    log.adLoadingErrorCode = adLoadingErrorCode
                }
                if (!adLoadingErrorMsg.isNullOrBlank()) {
                    log.adLoadingErrorMsg = adLoadingErrorMsg
                }

                // Connection flag, district and VPN country are refreshed on every call, whatever
                // the other arguments are.
                log.adNodeConnection = if (GoxApiSdk.bAdLoadEnabled) "1" else "0"
                log.adNodeDistrict = getNodeDistrictCached()
                log.adLoadingIp = GoxApiIpManager.ipVpnInfo?.country ?: ""

                if (!adShowStatus.isNullOrBlank()) {
                    log.adShowStatus = adShowStatus
                }
                if (!adShowSource.isNullOrBlank()) {
                    log.adShowSource = adShowSource
                }
            }
        } catch (_: Throwable) {}
    }

    /** 上報廣告展示 */
    internal fun reportShow(sceneType: AdLogType, adSource: String, suc: Boolean) {
        val status = if (suc) AdLogStatus.SUC else AdLogStatus.FAIL
        // The status is sent as the numeric code of SUC or FAIL, under the instance's current aId.
        reportAdLog(sceneType, aId, adShowStatus = status.code.toString(), adShowSource = adSource)
    }

    private data class YandexPaidEvent(
        val revenue: BigDecimal,
        val valueMicros: Long,
        val currencyCode: String,
        val precisionType: String,
        val adSource: String?,
        val mediationAdapter: String?
    )

    /**
     * 解析 Yandex 曝光資料，上報 SSLog 與 AppsFlyer 廣告收益事件。
     */
    internal fun onPaidEvent(sceneType: SceneType, impressionRaw: String?) {
        try {
            // A null result (empty input or no revenue) ends the method quietly. Malformed JSON, a
            // non-numeric revenue or a micros overflow throws and is caught below.
            val event = parseYandexRevenue(impressionRaw) ?: return

            SSLogApi.ad.trackPaidEvent(
                sceneType,
                event.valueMicros,
                event.currencyCode,
                event.precisionType,
                event.adSource,
                event.mediationAdapter
            )

            GoxApiAFManager.logAdRevenue(
                event.revenue,
                event.currencyCode,
                aId,
                sceneType.typeString,
                sceneType.name,
                event.adSource
            )

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun parseYandexRevenue(impressionRaw: String?): YandexPaidEvent? {
        val raw = impressionRaw?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // The JSONObject constructor throws JSONException on text that is not a JSON object.
        val json = JSONObject(raw)
        // 優先使用 revenue，缺少時改用 revenueUSD。
        val plainRevenue = json.jsonRevenue("revenue")
        val revenueText = plainRevenue ?: json.jsonRevenue("revenueUSD") ?: return null
        // Throws NumberFormatException when the revenue text is not a plain decimal number.
        val revenue = BigDecimal(revenueText)

        val network = json.optJSONObject("network")
        // A revenueUSD amount is in USD; with the plain revenue a blank or absent currency
        // defaults to USD.
        val currency = if (plainRevenue == null) "USD" else json.optString("currency").trim().ifBlank { "USD" }
        val precisionType = mapRevenuePrecision(json.optString("precision"))
        // The ad source falls back to "yandex" when the network object is absent or its name is
        // blank. The adapter stays null in those cases.
        val adSource = network?.optString("name")?.trim()?.ifBlank { null } ?: "yandex"
        val mediationAdapter = network?.optString("adapter")?.trim()?.ifBlank { null }

        return YandexPaidEvent(
            revenue = revenue,
            valueMicros = revenue.multiply(BigDecimal("1000000")).setScale(0, RoundingMode.HALF_UP).longValueExact(),
            currencyCode = currency,
            precisionType = precisionType,
            adSource = adSource,
            mediationAdapter = mediationAdapter
        )
    }

    private fun JSONObject.jsonRevenue(key: String): String? {
        // A missing key or JSON null gives null. Numbers are read through toString, and an empty
        // value or the literal text "null" is rejected.
        if (!has(key) || isNull(key)) return null
        val value = opt(key)?.toString()?.trim().orEmpty()
        return value.takeIf { it.isNotEmpty() && it != "null" }
    }

    private fun mapRevenuePrecision(precision: String): String {
        // Case is ignored. For example, "Exact" maps to "precise" and "PUBLISHER_DEFINED" to
        // "publisher_provided". An absent precision reaches this as "" and becomes "unknown", and
        // other values pass through trimmed and lowercased.
        return when (precision.trim().lowercase(Locale.ROOT)) {
            "" -> "unknown"
            "exact", "precise" -> "precise"
            "estimated" -> "estimated"
            "publisher_defined", "publisher_provided" -> "publisher_provided"
            else -> precision.trim().lowercase(Locale.ROOT)
        }
    }

    /** 上報 AppsFlyer 廣告展示事件 */
    internal fun trackAfAdImpression(sceneType: SceneType) {
        // AppsFlyer impression, click and reward events are keyed by the scene's typeString and
        // the current aId, which can be null.
        GoxApiAFManager.trackAdImpression(sceneType.typeString, aId)
    }

    internal fun trackAfAdClick(sceneType: SceneType) {
        GoxApiAFManager.trackAdClick(sceneType.typeString, aId)
    }

    internal fun trackAfAdReward(sceneType: SceneType) {
        GoxApiAFManager.trackAdReward(sceneType.typeString, aId)
    }

    // ── 抽象方法（子類別實作） ────────────────────────────────────────────

    internal abstract fun loadSource(context: Context, retry: Boolean = false)
    /**
     * The display callback defaults to null when a caller passes none.
     */
    internal abstract fun showSource(activity: Activity, callback: GoxApiConfig.OnGpDisplayListener? = null)
    internal abstract fun isReady(context: Context): Boolean
    internal abstract fun destroySource()
}
