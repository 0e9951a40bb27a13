/*
 * Loads and shows Yandex interstitial ads through one shared instance, and reports each step
 * through the base class helpers and SSLog. load stores the caller's listener and calls
 * loadSource. loadSource resolves the ad unit id and skips when there is none or a load is already
 * running. It also returns early while a cached ad is still inside its one-hour window; otherwise
 * it requests a new ad through a loader created once. The loaded ad stays in mSource until
 * showSource displays it. A dismissal or a failed show clears it and starts a new load, and
 * destroySource drops it and resets the loading flag.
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
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

class GoxApiYandexInterstitial private constructor() : GoxApiAdBase() {

    /**
     * Created on the first real request with the application instance from GoxApiCoreApp, then
     * reused for every later request.
     */
    private var loader: InterstitialAdLoader? = null
    /**
     * The loaded ad that has not been shown yet, where null means there is nothing to show. Only
     * onAdLoaded sets it; a load failure, a failed show, a dismissal and destroySource clear it.
     */
    private var mSource: InterstitialAd? = null

    companion object {
        private const val TASK_NAME = "GoxApiConfig_yx_inters"

        @JvmStatic
        internal val instance: GoxApiYandexInterstitial by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GoxApiYandexInterstitial() }
    }

    /**
     * Each call replaces loadListener, so only the latest caller is notified. The single-argument
     * call to loadSource uses the retry default declared by the overridden base method.
     */
    fun load(context: Context, callback: GoxApiConfig.OnGpLoadListener? = null) {
        this.loadListener = callback
        loadSource(context)
    }

    override fun loadSource(
        context: Context,
        retry: Boolean
    ) {
        try {
            // The id is looked up only while aId is null or empty; after that the stored value is
            // reused.
            if (aId.isNullOrEmpty()) {
                aId = getAId(SceneType.INTERS)
            }

            val adUnitId = aId
            // Both cases return without calling the listener, so a caller waiting on fail or load
            // hears nothing.
            if (adUnitId == null || isLoading) {
                return
            }

            // Only loads started by a caller are counted; retries are not.
            if (!retry) {
                countTryLoadNow++
            }

            // A still-valid cached ad is reported as a success right away with 0 ms timing, and no
            // request is sent.
            if (isReady(context)) {
                isLoading = false
                loadListener?.load()
                reportAdLog(AdLogType.INTERS, aId, AdLogStatus.SUC.code.toString(), 0L)
                return
            }

            // The flag is set before the request and cleared in both callbacks, so a call made in
            // between stops at the isLoading check.
            isLoading = true
            beginLoadTiming()
            trackAdRequest(SceneType.INTERS, adUnitId)
            reportAdLog(AdLogType.INTERS, aId, "0")

            if (loader == null) {
                loader = InterstitialAdLoader(GoxApiCoreApp.instance)
            }

            val adRequestConfiguration =
                AdRequest.Builder(adUnitId).build()

            loader?.apply {
                loadAd(adRequestConfiguration, object : InterstitialAdLoadListener {
                    // The order is: drop any ad, clear the flag, notify the listener, schedule a
                    // retry under TASK_NAME, then report the elapsed load time.
                    override fun onAdFailedToLoad(error: AdRequestError) {
                        mSource = null
                        isLoading = false
                        trackAdLoadFailed(context, SceneType.INTERS, error.code.toString(), error.description)
                        loadListener?.fail()
                        tryLoadAgain(context, TASK_NAME)
                        reportAdLog(AdLogType.INTERS, aId, AdLogStatus.FAIL.code.toString(), endLoadTimingMs(), error.code.toString(), error.description)
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        mSource = interstitialAd
                        loadTime = System.currentTimeMillis()
                        isLoading = false
                        // loaded ads are kept for one hour
                        trackAdLoadSuccess(SceneType.INTERS, 3600000L)
                        loadListener?.load()
                        reportAdLog(AdLogType.INTERS, aId, AdLogStatus.SUC.code.toString(), endLoadTimingMs())
                    }
                })
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Both checks use 3,600,000 ms (one hour), the same value passed to trackAdLoadSuccess when
     * the ad loads.
     */
    override fun isReady(context: Context): Boolean {
        markCacheExpiredIfNeeded(SceneType.INTERS, 3600000L, mSource != null)
        return mSource != null && isAdAvailable(3600000L)
    }

    override fun showSource(activity: Activity, callback: GoxApiConfig.OnGpDisplayListener?) {
        try {
            // Any full-screen ad activity that is still alive is finished first, and the result
            // picks the show delay below.
            val isBackFinishActivity = GoxApiLifecycleObserver.finishFullscreenAdActivityIfAlive()
            val adSource = activity::class.java.simpleName
            this.showListener = callback

            val source = mSource
            // With no cached ad, the show is tracked as blocked and fails, and no load is started
            // here.
            if (source == null) {
                trackAdShowBlocked(SceneType.INTERS, BlockedReason.AD_NOT_READY, adSource)
                callback?.fail()
                return
            }

            trackAdShowAttempt(SceneType.INTERS, activity)
            source.apply {
                setAdEventListener(object : InterstitialAdEventListener {
                    override fun onAdShown() {
                        SSLogApi.ad.trackShowSuccess(SceneType.INTERS)
                        showListener?.show()
                    }

                    // The ad is cleared so it is not shown again, and a fresh load starts. That
                    // load has no callback, so it also sets loadListener to null.
                    override fun onAdFailedToShow(adError: AdError) {
                        SSLogApi.ad.trackShowFailed(SceneType.INTERS, "yandex", adError.description, adError.description)
                        clearShownAd()
                        load(activity.applicationContext)
                        showListener?.fail()
                        reportShow(AdLogType.INTERS, adSource, false)
                    }

                    // As on a failed show, the ad is cleared and a new load replaces loadListener
                    // with null.
                    override fun onAdDismissed() {
                        SSLogApi.ad.trackDismissed(SceneType.INTERS)
                        clearShownAd()
                        load(activity.applicationContext)
                        showListener?.dismiss()
                    }

                    override fun onAdClicked() {
                        SSLogApi.ad.trackClick(SceneType.INTERS)
                        trackAfAdClick(SceneType.INTERS)
                    }

                    // The impression reports the show as successful and passes the raw impression
                    // data, which may be null, to onPaidEvent.
                    override fun onAdImpression(impressionData: ImpressionData?) {
                        SSLogApi.ad.trackImpression(SceneType.INTERS)
                        trackAfAdImpression(SceneType.INTERS)
                        onPaidEvent(SceneType.INTERS, impressionData?.rawData)
                        reportShow(AdLogType.INTERS, adSource, true)
                    }
                })
            }

            // When a full-screen ad activity had to be finished first, the show waits 120 ms. The
            // activity is checked again because it may have closed during the wait; then the show
            // fails.
            GoxApiLifecycleObserver.postToMainThread(if (isBackFinishActivity) 120L else 0L) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    source.show(activity)
                } else {
                    callback?.fail()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The listener is detached before the reference is dropped, so events from the old ad no
     * longer reach this object.
     */
    private fun clearShownAd() {
        mSource?.setAdEventListener(null)
        mSource = null
    }

    /**
     * A discard is tracked only when an ad was actually cached.
     */
    override fun destroySource() {
        if (mSource != null) {
            SSLogApi.ad.trackCacheDiscard(SceneType.INTERS, DiscardReason.APP_DESTROYED)
        }
        clearShownAd()
        isLoading = false
    }
}
