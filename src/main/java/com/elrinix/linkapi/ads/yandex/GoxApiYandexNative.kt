/*
 * Loads and shows one Yandex native ad for the NATIVE scene, keeping at most one cached NativeAd
 * in a process-wide singleton. load records the caller's listener and calls loadSource, which
 * answers from the cache when isReady allows and otherwise starts a NativeAdLoader whose callbacks
 * either store the ad or report the failure and ask for a retry. showNativeSource takes the cached
 * ad out of the cache, binds it to a horizontal or vertical layout and swaps that layout into the
 * caller's FrameLayout. Each impression then starts loading the next ad. Load and show state
 * inherited from GoxApiAdBase is shared across these steps, and destroySource clears it.
 */
package com.elrinix.linkapi.ads.yandex

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.elrinix.linkapi.R
import com.elrinix.linkapi.ads.GoxApiAdBase
import com.elrinix.linkapi.api.GoxApiConfig
import com.elrinix.linkapi.api.GoxApiCoreApp
import com.elrinix.linkapi.api.GoxApiSdk
import com.elrinix.linkapi.api.analytics.AdLogStatus
import com.elrinix.linkapi.api.analytics.AdLogType
import com.elrinix.linkapi.api.data.SceneType
import com.elrinix.linkapi.databinding.ViewSourceNativeBinding
import com.elrinix.linkapi.databinding.ViewSourceNativeHBinding
import com.calrifen.sslog.SSLogApi
import com.calrifen.sslog.model.ad.BlockedReason
import com.calrifen.sslog.model.ad.DiscardReason
import com.yandex.mobile.ads.common.AdBindingResult
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdOptions
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder

/**
 * The private constructor leaves the companion's instance as the only way to get an object, so
 * every caller shares the cached ad and the load flags.
 */
class GoxApiYandexNative private constructor() : GoxApiAdBase() {

    /**
     * Cached ad waiting to be shown: set in onAdLoaded, taken by showNativeSource, dropped on a
     * failed reload once it is past NativeAdTTL, and cleared by destroySource.
     */
    private var mSource: NativeAd? = null
    /**
     * Loader of the most recent request; each request replaces it, and showNativeSource hands it
     * to boundAdLoader.
     */
    private var nativeAdLoader: NativeAdLoader? = null
    // Loader of the ad currently shown; kept as a view tag so it stays alive with the view
    private var boundAdLoader: NativeAdLoader? = null

    fun load(context: Context, callback: GoxApiConfig.OnGpLoadListener? = null) {
        // While a request is running, no second one is sent; a non-null callback takes over the
        // pending listener, and a null one keeps the existing listener. When idle, the listener is
        // replaced even by null.
        if (isLoading) {
            if (callback != null) loadListener = callback
        } else {
            loadListener = callback
            loadSource(context)
        }
    }

    override fun loadSource(context: Context, retry: Boolean) {
        try {
            // The unit id is looked up once and then reused; if the lookup gives null, nothing is
            // loaded.
            if (aId.isNullOrEmpty()) aId = getAId(SceneType.NATIVE)
            val adUnitId = aId ?: return
            // No request is sent while one is already running or while GoxApiSdk.bAdLoadEnabled is
            // false.
            if (isLoading || !GoxApiSdk.bAdLoadEnabled) return

            // Retries started by tryLoadAgain pass retry = true and are not counted as new
            // attempts.
            if (!retry) countTryLoadNow++
            if (isReady(context)) {
                // A still-valid cached ad answers the listener at once, logged as a success with
                // zero duration and no network request.
                isLoading = false
                reportAdLog(AdLogType.NATIVE, adUnitId, AdLogStatus.SUC.code.toString(), 0L)
                loadListener?.load()
                return
            }

            // isLoading is set before the request is sent, so repeated calls stop at the guard
            // above until a callback clears the flag.
            isLoading = true
            beginLoadTiming()
            trackAdRequest(SceneType.NATIVE, adUnitId)
            reportAdLog(AdLogType.NATIVE, adUnitId, "0")

            // The loader is built on the application instance, not on the passed context.
            nativeAdLoader = NativeAdLoader(GoxApiCoreApp.instance).apply {
                loadAd(AdRequest.Builder(adUnitId).build(),
                    NativeAdOptions.Builder().setShouldLoadImagesAutomatically(true).build(),
                    object : NativeAdLoadListener {
                        override fun onAdLoaded(ad: NativeAd) {
                            mSource = ad
                            loadTime = System.currentTimeMillis()
                            isLoading = false
                            trackAdLoadSuccess(SceneType.NATIVE, NativeAdTTL)
                            reportAdLog(AdLogType.NATIVE, adUnitId, AdLogStatus.SUC.code.toString(), endLoadTimingMs())
                            loadListener?.load()
                        }

                        override fun onAdFailedToLoad(error: AdRequestError) {
                            isLoading = false
                            trackAdLoadFailed(context, SceneType.NATIVE, error.code.toString(), error.description)
                            // A failed reload keeps an older cached ad unless that ad has outlived
                            // NativeAdTTL.
                            if (mSource != null && !isAdAvailable(NativeAdTTL)) mSource = null
                            reportAdLog(AdLogType.NATIVE, adUnitId, AdLogStatus.FAIL.code.toString(), endLoadTimingMs(), error.code.toString(), error.description)
                            loadListener?.fail()
                            // The retry is requested only after the listener has been told of the
                            // failure.
                            tryLoadAgain(context, TASK_NAME)
                        }
                    }
                )
            }
        } catch (ignore: Throwable) {}
    }

    /**
     * Reports an expired cache through markCacheExpiredIfNeeded before answering. Returns true
     * only when an ad is cached and isAdAvailable accepts it for NativeAdTTL.
     */
    override fun isReady(context: Context): Boolean {
        markCacheExpiredIfNeeded(SceneType.NATIVE, NativeAdTTL, mSource != null)
        return mSource != null && isAdAvailable(NativeAdTTL)
    }

    /**
     * Native ads are shown only through showNativeSource; this generic entry point always reports
     * failure.
     */
    override fun showSource(activity: Activity, callback: GoxApiConfig.OnGpDisplayListener?) {
        callback?.fail()
    }

    internal fun showNativeSource(activity: Activity, flContainer: FrameLayout?, bHorizontal: Boolean = true, callback: GoxApiConfig.OnGpDisplayListener?) {
        try {
            // Stored so that the impression listener set in bind can later report to this activity
            // and callback.
            showActivity = activity
            showListener = callback
            val ad = mSource
            if (ad != null && flContainer != null) {
                trackAdShowAttempt(SceneType.NATIVE, activity)
                // The cache is emptied before binding, so a failed bind loses this ad and falls
                // back to the fresh load below.
                mSource = null

                // The previous loader is kept so it can be restored if binding fails. On success,
                // the loader that fetched this ad becomes the one refreshView tags onto the new
                // view.
                val pendingLoader = boundAdLoader
                boundAdLoader = nativeAdLoader
                if (bHorizontal) {
                    val binding = ViewSourceNativeHBinding.inflate(activity.layoutInflater)
                    if (bind(ad, binder(binding)) && refreshView(flContainer, binding.root)) {
                        SSLogApi.ad.trackShowSuccess(SceneType.NATIVE)
                        return
                    }
                } else {
                    val binding = ViewSourceNativeBinding.inflate(activity.layoutInflater)
                    if (bind(ad, binder(binding)) && refreshView(flContainer, binding.root)) {
                        SSLogApi.ad.trackShowSuccess(SceneType.NATIVE)
                        return
                    }
                }

                SSLogApi.ad.trackShowFailed(SceneType.NATIVE, "yandex", "bind_failed", "bind_failed")
                boundAdLoader = pendingLoader
                // The container is hidden only when it holds nothing, so an ad that was shown
                // earlier stays visible.
                if (flContainer.childCount == 0) flContainer.visibility = View.GONE
                callback?.fail()
                // The replacement load runs without a listener, on the application context.
                load(activity.applicationContext)
                return
            }

            // With no ad and no container, NO_PRESENTER is reported rather than AD_NOT_READY.
            val reason = if (flContainer == null) BlockedReason.NO_PRESENTER else BlockedReason.AD_NOT_READY
            trackAdShowBlocked(SceneType.NATIVE, reason, activity.javaClass.simpleName)
            callback?.fail()
        } catch (ignore: Throwable) {
            callback?.fail()
        }
    }

    /**
     * Maps each asset view of the vertical layout to its slot in the ad. The horizontal overload
     * below differs only in its binding type.
     */
    private fun binder(binding: ViewSourceNativeBinding) = NativeAdViewBinder.Builder(binding.root)
        .setAgeView(binding.age)
        .setBodyView(binding.body)
        .setCallToActionView(binding.callToAction)
        .setDomainView(binding.domain)
        .setFaviconView(binding.favicon)
        .setFeedbackView(binding.feedback)
        .setIconView(binding.icon)
        .setMediaView(binding.media)
        .setPriceView(binding.price)
        .setRatingView(binding.rating)
        .setReviewCountView(binding.reviewCount)
        .setSponsoredView(binding.sponsored)
        .setTitleView(binding.title)
        .setWarningView(binding.warning)
        .build()

    private fun binder(binding: ViewSourceNativeHBinding) = NativeAdViewBinder.Builder(binding.root)
        .setAgeView(binding.age)
        .setBodyView(binding.body)
        .setCallToActionView(binding.callToAction)
        .setDomainView(binding.domain)
        .setFaviconView(binding.favicon)
        .setFeedbackView(binding.feedback)
        .setIconView(binding.icon)
        .setMediaView(binding.media)
        .setPriceView(binding.price)
        .setRatingView(binding.rating)
        .setReviewCountView(binding.reviewCount)
        .setSponsoredView(binding.sponsored)
        .setTitleView(binding.title)
        .setWarningView(binding.warning)
        .build()

    /**
     * Click and impression listeners are attached only after a successful bind. A Failure returns
     * false, which showNativeSource treats as a show failure.
     */
    private fun bind(nativeAd: NativeAd, viewBinder: NativeAdViewBinder): Boolean = when (val result = nativeAd.bindNativeAd(viewBinder)) {
        is AdBindingResult.Success -> {
            nativeAd.setNativeAdEventListener(object : NativeAdEventListener {
                override fun onAdClicked() {
                    SSLogApi.ad.trackClick(SceneType.NATIVE)
                    trackAfAdClick(SceneType.NATIVE)
                }

                override fun onImpression(data: ImpressionData?) {
                    SSLogApi.ad.trackImpression(SceneType.NATIVE)
                    trackAfAdImpression(SceneType.NATIVE)
                    // Passes the impression's raw revenue data, which is null when the SDK gives
                    // no ImpressionData.
                    onPaidEvent(SceneType.NATIVE, data?.rawData)
                    reportShow(AdLogType.NATIVE, showActivity?.javaClass?.simpleName ?: "", true)
                    // The show callback fires on impression, not on bind, so a bound but
                    // never-seen ad does not count as shown.
                    showListener?.show()
                    // Each impression starts the next load so that an ad is cached for the
                    // following show.
                    showActivity?.applicationContext?.let { load(it) }
                }
            })
            true
        }
        is AdBindingResult.Failure -> false
    }

    /**
     * Always returns true; it exists so the caller can chain it after bind.
     */
    private fun refreshView(flContainer: FrameLayout, view: View): Boolean {
        // At this point boundAdLoader is the loader that fetched the shown ad, so the tag ties
        // that loader to the view's lifetime.
        view.setTag(R.id.tag_native_ad_loader, boundAdLoader)
        flContainer.visibility = View.VISIBLE
        (view.parent as? ViewGroup)?.removeView(view)
        // Removing the earlier ad view drops its tag and, with it, the reference to the loader
        // that fetched it.
        flContainer.removeAllViews()
        flContainer.addView(view)
        return true
    }

    override fun destroySource() {
        // A discard is logged only when an unshown ad is still cached.
        if (mSource != null) SSLogApi.ad.trackCacheDiscard(SceneType.NATIVE, DiscardReason.APP_DESTROYED)
        showListener = null
        mSource = null
        boundAdLoader = null
        nativeAdLoader = null
        isLoading = false
    }

    companion object {
        /**
         * Created once under a lock on first access, so all callers share one cache and one set of
         * load state.
         */
        @JvmStatic
        internal val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GoxApiYandexNative() }

        private const val TASK_NAME = "GoxApiConfig_yx_nat"

        // Lifetime of a cached native ad: one hour
        private const val NativeAdTTL = 3600000L
    }

}
