/*
 * Wraps the Yandex app-open ad in a lazily created singleton that keeps at most one loaded
 * AppOpenAd and one reused loader. load stores the caller's listener and runs loadSource.
 * loadSource stops early while a request is in flight, answers at once from a cache younger than
 * four hours, or else starts a request whose callbacks store the ad or hand failures to
 * tryLoadAgain. showSource first closes any lingering full-screen ad page, then attaches event
 * callbacks to the cached ad and shows it on the main thread. Dismissal or a failed show clears
 * the cache and starts a fresh load, so mSource and isLoading are the state shared by loading,
 * showing and destroySource.
 */
package com.elrinix.linkapi.ads.yandex

import android.app.Activity
import android.content.Context
import com.elrinix.linkapi.ads.GoxApiAdBase
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.analytics.AdLogStatus
import com.elrinix.linkapi.api.analytics.AdLogType
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.common.GoxApiLifecycleObserver
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.ad.BlockedReason
import com.calrifen.sslog.model.ad.DiscardReason
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Yandex 开屏广告（App Open Ad）单例封装。
 *
 *   - 预加载：       [load]
 *   - 缓存可用判定： [isReady]
 *   - 展示：         [showSource]
 *   - 销毁释放：     [destroySource]
 */

class GoxApiYandexOpen private constructor() : GoxApiAdBase() {

    companion object {
        /** 加载失败后重试任务的名称。 */
        private const val TASK_NAME = "GoxApiConfig_yx_open"

        /**
         * The synchronized lazy delegate builds exactly one instance, even when several threads
         * touch it first at the same time.
         */
        @JvmStatic
        internal val instance: GoxApiYandexOpen by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GoxApiYandexOpen() }
    }

    /**
     * The single cached ad, where null means nothing is ready. It is set on load success and
     * cleared on load failure, dismissal, show failure and destroy.
     */
    private var mSource: AppOpenAd? = null

    /**
     * Built on the first real request with the application context, then reused for every later
     * request.
     */
    private var appOpenAdLoader: AppOpenAdLoader? = null


    /**
     * 加载开屏广告。已有未过期缓存时直接回调加载成功；正在加载时不重复发起请求。
     *
     * @param context  任意类型的 Context（Application / Activity / Service Context）
     * @param callback 加载回调（GoxApiConfig 包装，隐藏底层 Yandex SDK 接口）
     */
    fun load(context: Context, callback: GoxApiConfig.OnGpLoadListener? = null) {
        // This replaces any earlier listener. The reload from onAdDismissed passes the default
        // null, which drops the caller's load listener.
        loadListener = callback
        loadSource(context)
    }

    override fun loadSource(context: Context, retry: Boolean) {
        runCatching {
            // The unit id is looked up once for the OPEN scene and kept for later calls.
            if (aId.isNullOrEmpty()) aId = getAId(SceneType.OPEN)
            // With no unit id, or with a request already running, the call ends silently and no
            // listener is told.
            val adUnitId: String = aId?.takeUnless { isLoading } ?: return@runCatching
            // Retries pass retry and are not counted as new load attempts.
            if (!retry) countTryLoadNow++

            if (isReady(context)) {
                // A valid cached ad skips the network entirely: success is logged with a duration
                // of 0 and the load listener fires at once.
                isLoading = false
                reportAdLog(AdLogType.OPEN, aId, AdLogStatus.SUC.code.toString(), 0L)
                loadListener?.load()
                return@runCatching
            }

            // Set before the request starts, so overlapping calls stop at the isLoading check
            // until one of the callbacks below clears it.
            isLoading = true
            beginLoadTiming()
            trackAdRequest(SceneType.OPEN, adUnitId)
            reportAdLog(AdLogType.OPEN, aId, "0")

            if (appOpenAdLoader == null) {
                appOpenAdLoader = AppOpenAdLoader(GoxApiCoreApp.instance)
            }
            val adRequest = AdRequest.Builder(adUnitId).build()
            val listener: AppOpenAdLoadListener = object : AppOpenAdLoadListener {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    // The load time recorded here is what the four-hour availability check in
                    // isReady measures against.
                    mSource = appOpenAd
                    loadTime = System.currentTimeMillis()
                    isLoading = false

                    // 缓存有效期 4 小时
                    trackAdLoadSuccess(SceneType.OPEN, 14_400_000L)
                    loadListener?.load()
                    reportAdLog(AdLogType.OPEN, aId, AdLogStatus.SUC.code.toString(),
                        endLoadTimingMs()
                    )
                }

                // The failed ad is dropped, the listener is told fail before the retry is queued
                // under TASK_NAME, and the log entry then carries the SDK error code and
                // description.
                override fun onAdFailedToLoad(error: AdRequestError) {
                    mSource = null
                    isLoading = false
                    trackAdLoadFailed(
                        context, SceneType.OPEN,
                        error.code.toString(), error.description
                    )
                    loadListener?.fail()
                    tryLoadAgain(context, TASK_NAME)
                    reportAdLog(
                        AdLogType.OPEN, aId, AdLogStatus.FAIL.code.toString(),
                        endLoadTimingMs(),
                        error.code.toString(),
                        error.description
                    )
                }
            }
            appOpenAdLoader?.loadAd(adRequest, listener)
        }
    }

    /** 是否有已加载且未过期（4 小时内）的缓存广告。 */
    override fun isReady(context: Context): Boolean {
        // 14_400_000 ms is 4 × 60 × 60 × 1000, or four hours. The expiry tracker is told whether
        // an ad object exists even when the readiness check below rejects it.
        markCacheExpiredIfNeeded(SceneType.OPEN,
            14_400_000L, mSource != null)
        return mSource != null && isAdAvailable(
            14_400_000L
        )
    }

    /**
     * 在指定 Activity 中展示开屏广告。
     *
     * @param activity 要叠加展示广告的 Activity
     * @param callback 展示回调（GoxApiConfig 包装，隐藏底层 Yandex SDK 接口）
     */
    override fun showSource(
        activity: Activity,
        callback: GoxApiConfig.OnGpDisplayListener?,
    ) {
        // Exceptions thrown inside are caught and discarded, in which case neither callback fires.
        runCatching{
            // Called before the cache check so a lingering full-screen ad page is closed whatever
            // happens next; its result sets the show delay.
            val needsDelay = GoxApiLifecycleObserver.finishFullscreenAdActivityIfAlive()
            val adSource = activity.javaClass.simpleName

            showListener = callback
            // A local copy, so the posted show below uses this ad even if mSource is cleared
            // before it runs.
            val ad = mSource
            // Only null is checked here, not the four-hour expiry that isReady applies.
            if (ad == null) {
                trackAdShowBlocked(SceneType.OPEN, BlockedReason.AD_NOT_READY, adSource)
                callback?.fail()
                return@runCatching
            }
            trackAdShowAttempt(SceneType.OPEN, activity)
            // Callbacks are attached before show is posted, so that no event from this display is
            // missed.
            ad.setAdEventListener(object : AppOpenAdEventListener {
                override fun onAdClicked() {
                    SSLogApi.ad.trackClick(SceneType.OPEN)
                    trackAfAdClick(SceneType.OPEN)
                }

                // The cache is cleared before reloading, because a non-null, still-valid mSource
                // would make loadSource report the dismissed ad as ready. Reloading uses the
                // application context.
                override fun onAdDismissed() {
                    SSLogApi.ad.trackDismissed(SceneType.OPEN)
                    clearShownAd()
                    load(activity.applicationContext)
                    showListener?.dismiss()
                }

                override fun onAdFailedToShow(adError: AdError) {
                    SSLogApi.ad.trackShowFailed(
                        SceneType.OPEN, "yandex",
                        adError.description, adError.description
                    )
                    clearShownAd()
                    load(activity.applicationContext)
                    showListener?.fail()
                    reportShow(AdLogType.OPEN, adSource, false)
                }

                // The impression also feeds revenue tracking with the SDK's raw data, which may be
                // null.
                override fun onAdImpression(impressionData: ImpressionData?) {
                    SSLogApi.ad.trackImpression(SceneType.OPEN)
                    trackAfAdImpression(SceneType.OPEN)
                    onPaidEvent(SceneType.OPEN, impressionData?.rawData)
                    reportShow(AdLogType.OPEN, adSource, true)
                }

                override fun onAdShown() {
                    SSLogApi.ad.trackShowSuccess(SceneType.OPEN)
                    showListener?.show()
                }
            })
            // 关闭了残留的全屏广告页时稍作延迟再展示
            GoxApiLifecycleObserver.postToMainThread(if (needsDelay) 120L else 0L) {
                // If the activity is gone by the time the post runs, nothing is shown, the ad
                // stays cached and the show fails.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    ad.show(activity)
                } else {
                    callback?.fail()
                }
            }
        }
    }

    /**
     * The event listener is detached before the reference is dropped, so a released ad can no
     * longer call back into this singleton.
     */
    private fun clearShownAd() {
        mSource?.setAdEventListener(null)
        mSource = null
    }

    /** 释放 Yandex 开屏广告实例，并解绑其事件回调。 */
    override fun destroySource() {
        // A discard is logged only when an ad was actually cached. isLoading is reset so that the
        // next load is not blocked.
        if (mSource != null) {
            SSLogApi.ad.trackCacheDiscard(SceneType.OPEN, DiscardReason.APP_DESTROYED)
        }
        clearShownAd()
        isLoading = false
    }

}
