/*
 * Loads and shows a single Yandex rewarded ad through one lazily created instance, built on the
 * shared loading state of GoxApiAdBase. load stores the caller's listener and then calls
 * loadSource, which resolves the ad unit id, skips work while a request is in flight, and reports
 * an ad that is already cached as a success instead of requesting again. A successful load keeps
 * the ad in mSource and stamps loadTime, so isReady can accept it for 3600000 ms (one hour).
 * showSource attaches an event listener to the cached ad, and a dismissal or a show failure clears
 * it and starts a fresh load.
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
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader
import kotlin.LazyThreadSafetyMode

/**
 * Yandex 激励广告
 *
 * 常用方法：
 * - [load]：加载，[showSource]：展示
 * - [isReady]：是否已加载可展示
 * - [destroySource]：销毁
 */
internal class GoxApiYandexRewarded private constructor() : GoxApiAdBase() {

    /**
     * Each call replaces loadListener, so passing no callback drops the previous one; the reloads
     * started from onAdDismissed and onAdFailedToShow therefore run with no load listener.
     */
    fun load(context: Context, callback: GoxApiConfig.OnGpLoadListener? = null) {
        loadListener = callback
        loadSource(context)
    }

    /**
     * Created once from the application instance and reused for every request; destroySource drops
     * it so the next load builds a new one.
     */
    private var loader: RewardedAdLoader? = null

    /**
     * Holds the loaded ad that has not been shown yet; a non-null value is what isReady and
     * showSource treat as cached.
     */
    private var mSource: RewardedAd? = null

    override fun loadSource(context: Context, retry: Boolean) {
        try {
            // The resolved id is kept in aId, so getAId runs only while it is null or empty; if it
            // stays null, the next line returns before isLoading changes.
            if (aId.isNullOrEmpty()) {
                aId = getAId(SceneType.REWARD)
            }
            val id = aId ?: return
            if (isLoading) {
                return
            }
            // Only calls with retry false are counted in countTryLoadNow.
            if (!retry) {
                countTryLoadNow += 1
            }
            // An ad that is still valid is reported as loaded with 0 ms of load time, and no new
            // request is sent.
            if (isReady(context)) {
                isLoading = false
                loadListener?.load()
                reportAdLog(AdLogType.REWARD, aId, AdLogStatus.SUC.code.toString(), 0L)
                return
            }
            // Set before loadAd so that a second call made during the request returns early at the
            // isLoading check.
            isLoading = true
            beginLoadTiming()
            trackAdRequest(SceneType.REWARD, id)
            reportAdLog(AdLogType.REWARD, aId, "0")
            if (loader == null) {
                loader = RewardedAdLoader(GoxApiCoreApp.instance)
            }
            val request = AdRequest.Builder(id).build()
            loader?.loadAd(request, object : RewardedAdLoadListener {
                override fun onAdFailedToLoad(error: AdRequestError) {
                    // A failure also discards any earlier cached ad, then schedules another
                    // attempt under TASK_NAME before it reports the elapsed load time.
                    mSource = null
                    isLoading = false
                    trackAdLoadFailed(context, SceneType.REWARD, error.code.toString(), error.description)
                    loadListener?.fail()
                    tryLoadAgain(context, TASK_NAME)
                    reportAdLog(AdLogType.REWARD, aId, AdLogStatus.FAIL.code.toString(),
                        endLoadTimingMs(), error.code.toString(), error.description)
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    mSource = rewardedAd
                    // isAdAvailable in isReady measures the 3600000 ms validity window from this
                    // timestamp.
                    loadTime = System.currentTimeMillis()
                    isLoading = false
                    trackAdLoadSuccess(SceneType.REWARD, 3600000L)
                    loadListener?.load()
                    reportAdLog(AdLogType.REWARD, aId, AdLogStatus.SUC.code.toString(), endLoadTimingMs())
                }
            })
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun isReady(context: Context): Boolean {
        // Runs on every readiness check and passes whether an ad is held; the ad counts as ready
        // only when it exists and passes isAdAvailable with the same 3600000 ms window.
        markCacheExpiredIfNeeded(SceneType.REWARD, 3600000L, mSource != null)
        return mSource != null && isAdAvailable(3600000L)
    }

    override fun showSource(activity: Activity, callback: GoxApiConfig.OnGpDisplayListener?) {
        try {
            // Finishes any fullscreen ad activity that is still alive; the result sets the show
            // delay further down.
            val finishedPrevious = GoxApiLifecycleObserver.finishFullscreenAdActivityIfAlive()
            val showFrom = activity::class.java.simpleName
            showListener = callback
            val rewardedAd = mSource
            // Without a cached ad, the callback hears fail right away, although it has already
            // been stored as showListener.
            if (rewardedAd == null) {
                trackAdShowBlocked(SceneType.REWARD, BlockedReason.AD_NOT_READY, showFrom)
                callback?.fail()
                return
            }
            trackAdShowAttempt(SceneType.REWARD, activity)
            rewardedAd.setAdEventListener(object : RewardedAdEventListener {
                override fun onRewarded(reward: Reward) {
                    trackAfAdReward(SceneType.REWARD)
                    SSLogApi.ad.trackRewardEarned(requestId = lastRequestId, rewardType = reward.type, rewardAmount = reward.amount.toDouble())
                    showListener?.rewarded(reward.amount, reward.type)
                }

                override fun onAdClicked() {
                    SSLogApi.ad.trackClick(SceneType.REWARD)
                    trackAfAdClick(SceneType.REWARD)
                }

                // The shown ad is cleared before the reload, because otherwise loadSource would
                // find it through isReady and report success without making a request.
                override fun onAdDismissed() {
                    SSLogApi.ad.trackDismissed(SceneType.REWARD)
                    clearShownAd()
                    load(activity.applicationContext)
                    showListener?.dismiss()
                }

                override fun onAdFailedToShow(adError: AdError) {
                    SSLogApi.ad.trackShowFailed(SceneType.REWARD, "yandex", errorCode = adError.description, errorMessage = adError.description)
                    clearShownAd()
                    load(activity.applicationContext)
                    showListener?.fail()
                    reportShow(AdLogType.REWARD, showFrom, suc = false)
                }

                override fun onAdImpression(impressionData: ImpressionData?) {
                    SSLogApi.ad.trackImpression(SceneType.REWARD)
                    trackAfAdImpression(SceneType.REWARD)
                    // rawData is passed as null when Yandex supplies no impression data.
                    onPaidEvent(SceneType.REWARD, impressionData?.rawData)
                    reportShow(AdLogType.REWARD, showFrom, suc = true)
                }

                override fun onAdShown() {
                    SSLogApi.ad.trackShowSuccess(SceneType.REWARD)
                    showListener?.show()
                }
            })
            // Delay showing when a previous ad activity had to be finished first
            val showDelay = if (finishedPrevious) 120L else 0L
            // Showing runs on the main thread, after 120 ms when a previous ad activity was just
            // finished and with no delay otherwise; if the activity is finishing or destroyed by
            // then, show is skipped and the ad stays in mSource.
            GoxApiLifecycleObserver.postToMainThread(delayMs = showDelay) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    rewardedAd.show(activity)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The listener is detached before the reference is dropped, so the released ad no longer sends
     * events to this instance.
     */
    private fun clearShownAd() {
        mSource?.setAdEventListener(null)
        mSource = null
    }

    /**
     * A cache discard is logged only when an unshown ad is actually held.
     */
    override fun destroySource() {
        if (mSource != null) {
            SSLogApi.ad.trackCacheDiscard(SceneType.REWARD, discardReason = DiscardReason.APP_DESTROYED)
        }
        clearShownAd()
        loader = null
        isLoading = false
    }

    companion object {
        /**
         * The constructor is private, so this synchronized lazy value is the only instance,
         * created on first access.
         */
        @JvmStatic
        internal val instance: GoxApiYandexRewarded by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GoxApiYandexRewarded() }

        /**
         * Task name that tryLoadAgain receives after a failed load.
         */
        private const val TASK_NAME = "GoxApiConfig_yx_reward"
    }
}
