// Stand-in for the Yandex Mobile Ads SDK native ads (com.yandex.mobile.ads.nativeads): the ad
// views the layouts inflate, the binder, loader and ad. Loads fail with "no fill" unless
// AdFill.fillNext(NATIVE) was called; a filled ad binds to a view holding all its asset views and
// reports its impression on the main thread once it is bound and listened to.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdBindingResult
import com.yandex.mobile.ads.common.AdFill
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Plain FrameLayouts: no ad content or media is ever drawn into them, unlike the SDK's views.
 */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class NativeAdOptions private constructor(val loadImagesAutomatically: Boolean) {
    class Builder {
        private var load = false
        fun setShouldLoadImagesAutomatically(load: Boolean) = apply { this.load = load }
        fun build() = NativeAdOptions(load)
    }
}

class NativeAdViewBinder private constructor(val nativeAdView: NativeAdView, val assetViews: List<View>) {
    class Builder(private val nativeAdView: NativeAdView) {
        private val views = mutableListOf<View>()
        private fun add(view: View) = apply { views.add(view) }
        fun setAgeView(view: View) = add(view)
        fun setBodyView(view: View) = add(view)
        fun setCallToActionView(view: View) = add(view)
        fun setDomainView(view: View) = add(view)
        fun setFaviconView(view: View) = add(view)
        fun setFeedbackView(view: View) = add(view)
        fun setIconView(view: View) = add(view)
        fun setMediaView(view: MediaView) = add(view)
        fun setPriceView(view: View) = add(view)
        fun setRatingView(view: View) = add(view)
        fun setReviewCountView(view: View) = add(view)
        fun setSponsoredView(view: View) = add(view)
        fun setTitleView(view: View) = add(view)
        fun setWarningView(view: View) = add(view)
        fun build() = NativeAdViewBinder(nativeAdView, views.toList())
    }
}

interface NativeAdLoadListener {
    fun onAdLoaded(ad: NativeAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

interface NativeAdEventListener {
    fun onAdClicked()
    fun onImpression(data: ImpressionData?)
}

class NativeAdLoader(context: Context) {
    fun loadAd(request: AdRequest, options: NativeAdOptions, listener: NativeAdLoadListener) =
        AdFill.load(AdFill.Format.NATIVE, { listener.onAdLoaded(NativeAd()) }, listener::onAdFailedToLoad)
}

class NativeAd internal constructor() {
    private var bound = false

    /** Binds only to a view that holds every asset view given to the binder. */
    fun bindNativeAd(binder: NativeAdViewBinder): AdBindingResult {
        val missing = binder.assetViews.any { v -> generateSequence(v.parent) { it.parent }.none { it === binder.nativeAdView } }
        if (missing) return AdBindingResult.Failure("Asset view outside the native ad view")
        bound = true
        return AdBindingResult.Success
    }

    fun setNativeAdEventListener(listener: NativeAdEventListener?) {
        // The impression is reported as soon as a listener is set on a bound ad, whether or not
        // its view is on screen, whereas the SDK waits until the ad is visible; clicks are never
        // reported here.
        if (bound && listener != null) AdFill.post { listener.onImpression(null) }
    }
}
